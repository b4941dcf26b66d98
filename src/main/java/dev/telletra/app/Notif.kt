/*
 * Creates the app's two notification channels, then builds and posts three custom-layout cards:
 * adhan, pre-adhan and salawat. Each builder names a channel ID, so channels must run before a
 * card is posted; MainActivity calls it first in onCreate. The card builders only return a
 * Notification. show posts it under a fixed ID, so posting again with that ID replaces the earlier
 * card, and cancel removes it. The adhan and pre-adhan cards share a channel and a layout, and
 * both stop buttons target AdhanService.
 */
package dev.telletra.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object Notif {
    const val CH_ADHAN = "adhan"; const val CH_SALAWAT = "salawat"
    /**
     * Separate IDs let the pre-adhan and adhan cards coexist. SalawatActionReceiver cancels
     * ID_SALAWAT.
     */
    const val ID_ADHAN = 1001; const val ID_SALAWAT = 1002; const val ID_PRE = 1003
    /**
     * toInt keeps the ARGB bits of the Long literal, so 0xFFD8BA83 becomes a negative Int with the
     * same colour.
     */
    val GOLD = 0xFFD8BA83.toInt(); val NAVY = 0xFF334B64.toInt()
    fun channels(ctx: Context) {
        // If the service is unavailable, no channels are created.
        val m = ctx.getSystemService(NotificationManager::class.java) ?: return
        val adhan = NotificationChannel(CH_ADHAN, "الأذان", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "أذان الصلوات الخمس"; enableLights(true); lightColor = GOLD; enableVibration(true)
            // A null sound makes adhan notifications silent on their own, and the badge is hidden.
            setSound(null, null); setShowBadge(false); lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        val salawat = NotificationChannel(CH_SALAWAT, "الصلاة على النبي", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "تذكير الصلاة على النبي"; enableLights(true); lightColor = GOLD; enableVibration(true)
            // The sound comes from a raw resource URI built from the package name. Android keeps
            // the sound and importance of an existing channel ID, so later changes here reach only
            // fresh installs.
            setSound(Uri.parse("android.resource://${ctx.packageName}/${NotifStrings.SOUND_RES}"),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        m.createNotificationChannel(adhan); m.createNotificationChannel(salawat)
    }
    /**
     * IMMUTABLE is required for PendingIntents on Android 12+. UPDATE_CURRENT refreshes an
     * existing matching intent instead of creating another.
     */
    private fun flags() = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

    // Salawat reminder card with pray and close buttons.
    fun salawatCard(ctx: Context, timeText: String): Notification {
        val rv = RemoteViews(ctx.packageName, NotifLayouts.SALAWAT)
        rv.setTextViewText(NotifIds.SALAWAT_TITLE, "التذكير · $timeText")
        // The request codes and actions differ, so each button keeps its own PendingIntent.
        rv.setOnClickPendingIntent(NotifIds.PRAY, PendingIntent.getBroadcast(ctx, 31,
            Intent(ctx, SalawatActionReceiver::class.java).setAction(SalawatActionReceiver.ACTION_PRAY), flags()))
        rv.setOnClickPendingIntent(NotifIds.CLOSE, PendingIntent.getBroadcast(ctx, 32,
            Intent(ctx, SalawatActionReceiver::class.java).setAction(SalawatActionReceiver.ACTION_CLOSE), flags()))
        return NotificationCompat.Builder(ctx, CH_SALAWAT)
            .setSmallIcon(NotifIcons.SMALL).setColor(GOLD)
            .setCustomContentView(rv).setCustomBigContentView(rv)
            .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setAutoCancel(false).setOngoing(false)
            .setContentIntent(PendingIntent.getActivity(ctx, 33, Intent(ctx, MainActivity::class.java), flags())).build()
    }

    // Adhan card: tapping opens the app; the stop button goes to AdhanService.
    fun adhanCard(ctx: Context, prayer: String): Notification {
        val rv = RemoteViews(ctx.packageName, NotifLayouts.ADHAN)
        rv.setTextViewText(NotifIds.TITLE, "حان وقت " + prayer)
        // The stop action is a string literal repeated in preCard, so both copies must match.
        rv.setOnClickPendingIntent(NotifIds.STOP, PendingIntent.getService(ctx, 41,
            Intent(ctx, AdhanService::class.java).setAction("dev.telletra.app.action.STOP_ADHAN"), flags()))
        return NotificationCompat.Builder(ctx, CH_ADHAN)
            .setSmallIcon(NotifIcons.SMALL).setColor(GOLD)
            .setCustomContentView(rv).setCustomBigContentView(rv)
            .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(ctx, 42, Intent(ctx, MainActivity::class.java), flags())).build()
    }

    // Card shown five minutes before the adhan; reuses the adhan layout with a second line.
    fun preCard(ctx: Context, prayer: String): Notification {
        val rv = RemoteViews(ctx.packageName, NotifLayouts.ADHAN)
        rv.setTextViewText(NotifIds.TITLE, "اقتربت صلاة " + prayer)
        // adhanCard never sets SUBTEXT, so there it keeps the layout's own content.
        rv.setTextViewText(NotifIds.SUBTEXT, "بعد ٥ دقائق")
        rv.setOnClickPendingIntent(NotifIds.STOP, PendingIntent.getService(ctx, 44,
            Intent(ctx, AdhanService::class.java).setAction("dev.telletra.app.action.STOP_ADHAN"), flags()))
        return NotificationCompat.Builder(ctx, CH_ADHAN)
            .setSmallIcon(NotifIcons.SMALL).setColor(GOLD)
            .setCustomContentView(rv).setCustomBigContentView(rv)
            .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(ctx, 45, Intent(ctx, MainActivity::class.java), flags())).build()
    }

    fun show(ctx: Context, id: Int, n: Notification) {
        // show returns silently when the user has disabled notifications. Any exception, such as a
        // missing permission, is swallowed, so callers get no failure signal.
        try { val m = NotificationManagerCompat.from(ctx); if (!m.areNotificationsEnabled()) return; m.notify(id, n) } catch (_: Exception) {}
    }
    /**
     * Cancelling an ID that is not showing does nothing.
     */
    fun cancel(ctx: Context, id: Int) { try { NotificationManagerCompat.from(ctx).cancel(id) } catch (_: Exception) {} }
}
