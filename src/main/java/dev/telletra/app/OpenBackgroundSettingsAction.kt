/*
 * A no-argument action that calls openSettingsFor with the stored context and group.
 */
package dev.telletra.app

import android.content.Context

class OpenBackgroundSettingsAction(private val context: Context, private val group: BackgroundGroup) : () -> Unit {
    override fun invoke() {
        openSettingsFor(context, group)
    }
}
