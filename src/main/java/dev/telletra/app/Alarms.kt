package dev.telletra.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * OS alarms for the adhan, the card five minutes before it and the salawat reminder, so they
 * come while the app is closed. Every fire schedules the next one.
 */
object Alarms {
    const val ACTION_ADHAN = "dev.telletra.app.action.ADHAN"
    const val ACTION_PRE = "dev.telletra.app.action.PRE_ADHAN"
    const val ACTION_SALAWAT = "dev.telletra.app.action.SALAWAT"

    fun scheduleAll(ctx: Context) {
        val store = StateStore(ctx)
        val provider = PrayerTimeProvider(ctx, store)
        val zone = ZoneId.of(provider.timesFor(LocalDate.now(ZoneId.of("Africa/Cairo"))).timezone)
        val now = ZonedDateTime.now(zone)
        // Today's and tomorrow's five prayers, as (name, moment), in time order.
        val prayers = listOf(now.toLocalDate(), now.toLocalDate().plusDays(1)).flatMap { day ->
            buildPrayerRows(provider.timesFor(day)).mapNotNull { row ->
                row.t?.takeIf { !row.sunrise }?.let { row.name to day.atTime(it.hour, it.minute).atZone(zone) }
            }
        }
        val next = prayers.firstOrNull { it.second.isAfter(now) }

        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        set(ctx, store.getBoolean("adhanOn"), next?.second, PendingIntent.getForegroundService(ctx, 51,
            Intent(ctx, AdhanService::class.java).setAction(ACTION_ADHAN).putExtra("prayer", next?.first), flags))
        val pre = nextPreAlert(now, prayers)
        set(ctx, store.getBoolean("preOn"), pre?.at, PendingIntent.getBroadcast(ctx, 52,
            Intent(ctx, AlarmReceiver::class.java).setAction(ACTION_PRE).putExtra("prayer", pre?.name)
                .putExtra("key", pre?.key).putExtra("at", pre?.at?.plusMinutes(5)?.toInstant()?.toEpochMilli() ?: 0L), flags))
        val salawatAt = if (store.getString("salawatMode", "prayers") == "prayers") next?.second else {
            // The next boundary of the interval, counted from midnight as currentSalawatSlot does.
            val interval = salawatIntervalMinutes(store)
            val slot = (now.hour * 60 + now.minute) / interval * interval + interval
            now.toLocalDate().atStartOfDay(zone).plusMinutes(minOf(slot, 1440).toLong())
        }
        set(ctx, store.getBoolean("salawatOn"), salawatAt, PendingIntent.getBroadcast(ctx, 53,
            Intent(ctx, AlarmReceiver::class.java).setAction(ACTION_SALAWAT)
                .putExtra("minutes", salawatAt?.let { it.hour * 60 + it.minute } ?: 0), flags))
    }

    // Sets the alarm, or cancels it when its setting is off or there is no moment to ring at.
    private fun set(ctx: Context, on: Boolean, at: ZonedDateTime?, pi: PendingIntent) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        if (!on || at == null) { am.cancel(pi); return }
        val millis = at.toInstant().toEpochMilli()
        // Without the exact-alarm permission an ordinary alarm is used, which may come late.
        if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pi)
        else am.set(AlarmManager.RTC_WAKEUP, millis, pi)
    }
}

/** Posts the pre-adhan and salawat cards when their alarms fire. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            Alarms.ACTION_PRE -> {
                val store = StateStore(ctx)
                val shown = "pre:${formatDate()}:${intent.getStringExtra("key")}"
                val quiet = AdhanService.player?.isAdhanPlaying() != true
                if (isAlertDue(store.getBoolean("preOn"), quiet, !store.getAdhan().has(shown),
                        System.currentTimeMillis(), intent.getLongExtra("at", 0L))) {
                    store.getAdhan().put(shown, System.currentTimeMillis())
                    store.save()
                    Notif.show(ctx, Notif.ID_PRE, Notif.preCard(ctx, intent.getStringExtra("prayer").orEmpty()))
                }
            }
            Alarms.ACTION_SALAWAT -> {
                val m = intent.getIntExtra("minutes", 0)
                Notif.show(ctx, Notif.ID_SALAWAT, Notif.salawatCard(ctx, formatTime(ClockTime(m / 60, m % 60))))
            }
            else -> return
        }
        Alarms.scheduleAll(ctx)
    }
}
