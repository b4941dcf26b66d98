package dev.telletra.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Handles the pray and close buttons of the salawat card. */
class SalawatActionReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Any other action is ignored.
        when (intent.action) {
            ACTION_PRAY -> {
                // Record the salawat, then dismiss the card.
                try { StateStore(ctx).run { incrementSalawat(); save() } } catch (_: Exception) {}
                Notif.cancel(ctx, Notif.ID_SALAWAT)
            }
            ACTION_CLOSE -> Notif.cancel(ctx, Notif.ID_SALAWAT)
        }
    }
    companion object {
        const val ACTION_PRAY = "dev.telletra.app.action.SALAWAT_PRAY"
        const val ACTION_CLOSE = "dev.telletra.app.action.SALAWAT_CLOSE"
    }
}
