/*
 * For the four listed broadcast actions, calls Notif.channels and then Alarms.scheduleAll; any
 * other action does nothing.
 */
package dev.telletra.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Reschedule everything after reboot / time change / update.
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED -> {
                Notif.channels(ctx)
                Alarms.scheduleAll(ctx)
            }
        }
    }
}
