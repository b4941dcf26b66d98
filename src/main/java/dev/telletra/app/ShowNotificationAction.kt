package dev.telletra.app

import android.content.Context

/**
 * Deferred handler that opens the settings for the captured group when invoked.
 */
class ShowNotificationAction(private val context: Context, private val group: DhikrGroup) : () -> Unit {
    override fun invoke() {
        openSettingsFor(context, group)
    }
}
