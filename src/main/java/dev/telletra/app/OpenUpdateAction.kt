/*
 * A no-argument action that passes the stored update info's url to openLink, with false.
 */
package dev.telletra.app

import android.content.Context

class OpenUpdateAction(private val context: Context, private val info: UpdateInfo) : () -> Unit {
    override fun invoke() {
        openLink(context, info.url, false)
    }
}
