/*
 * Robolectric tests of the parts that talk to the OS: alarm scheduling, the alarm and boot
 * receivers, and the adhan foreground service. seed stores times with fajr 20 minutes ahead and
 * keeps that moment in next, zoned by noon; alarm trigger times are compared against it.
 * Alarms.scheduleAll is checked under each salawat mode, with and without the exact-alarm
 * permission, and with every alert switched off. Fired alarms are replayed by passing the intents
 * saved in the scheduled PendingIntents to the receivers and the service.
 */
package dev.telletra.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class OsTest {
    private lateinit var next: ZonedDateTime

    // Fajr in 20 minutes, the other prayers later.
    private fun seed() {
        seedTimes(minutesFromNow(20), minutesFromNow(50), minutesFromNow(90), minutesFromNow(150), minutesFromNow(200), minutesFromNow(260))
        next = LocalDate.now(ZoneId.of(noon)).atTime(LocalTime.parse(minutesFromNow(20))).atZone(ZoneId.of(noon))
    }


    /**
     * The notification that the shadow NotificationManager holds for an id, or null if it was
     * cancelled or never posted.
     */
    private fun posted(id: Int): Notification? =
        shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(id)

    /**
     * Inflates the custom content view into a FrameLayout and reads the text of one TextView; the
     * !! fails the test if that view is missing.
     */
    private fun Notification.text(view: Int) =
        contentView.apply(ctx, FrameLayout(ctx)).findViewById<TextView>(view)!!.text.toString()

    @Test
    fun alarmsFollowTheNextPrayerItsPreSlotAndTheSalawatMode() {
        seed()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        Alarms.scheduleAll(ctx)
        val adhan = alarm(Alarms.ACTION_ADHAN)!!
        // The adhan fires exactly at fajr, may run while the device is idle, and starts a
        // foreground service that carries the prayer's name.
        assertEquals(next.toInstant().toEpochMilli(), adhan.triggerAtTime)
        assertTrue(adhan.allowWhileIdle)
        assertTrue(shadowOf(adhan.operation).isForegroundService)
        assertEquals("الفجر", shadowOf(adhan.operation).savedIntent.getStringExtra("prayer"))
        val pre = alarm(Alarms.ACTION_PRE)!!
        // The pre alarm fires five minutes earlier and carries the prayer key rather than its
        // label. In prayers mode, the salawat alarm shares the adhan's time.
        assertEquals(next.minusMinutes(5).toInstant().toEpochMilli(), pre.triggerAtTime)
        assertEquals("fajr", shadowOf(pre.operation).savedIntent.getStringExtra("key"))
        assertEquals(next.toInstant().toEpochMilli(), alarm(Alarms.ACTION_SALAWAT)!!.triggerAtTime)

        // Without the exact-alarm permission, an ordinary alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        StateStore(ctx).apply { putSetting("salawatMode", "every"); putSetting("salawatEvery", 30); save() }
        Alarms.scheduleAll(ctx)
        assertFalse(alarm(Alarms.ACTION_SALAWAT)!!.allowWhileIdle)
        val now = ZonedDateTime.now(ZoneId.of(noon))
        // In every-30 mode, the salawat alarm sits on the next half-hour boundary: at 14:10 it is
        // 14:30, and at 14:47 it is 15:00.
        val boundary = now.truncatedTo(ChronoUnit.HOURS).plusMinutes(if (now.minute < 30) 30L else 60L)
        assertEquals(boundary.toInstant().toEpochMilli(), alarm(Alarms.ACTION_SALAWAT)!!.triggerAtTime)

        StateStore(ctx).apply { listOf("adhanOn", "preOn", "salawatOn").forEach { putSetting(it, false) }; save() }
        Alarms.scheduleAll(ctx)
        // Switching off all three alerts leaves no alarm at all.
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun firedAlarmsPostTheirCardsAndStopEndsTheAdhan() {
        seed()
        Alarms.scheduleAll(ctx)
        // The pre-adhan card, as at its slot five minutes before the prayer, once per slot.
        val pre = shadowOf(alarm(Alarms.ACTION_PRE)!!.operation).savedIntent
            .putExtra("at", System.currentTimeMillis() + 300_000)
        // The at extra is 300,000 ms (five minutes) ahead of now. After the card is cancelled,
        // replaying the same intent posts nothing.
        AlarmReceiver().onReceive(ctx, pre)
        assertEquals("اقتربت صلاة الفجر", posted(Notif.ID_PRE)!!.text(R.id.title))
        Notif.cancel(ctx, Notif.ID_PRE)
        AlarmReceiver().onReceive(ctx, pre)
        assertNull(posted(Notif.ID_PRE))

        AlarmReceiver().onReceive(ctx, shadowOf(alarm(Alarms.ACTION_SALAWAT)!!.operation).savedIntent)
        // The salawat card's title ends with fajr's time, taken from next.
        assertEquals("التذكير · ${formatTime(ClockTime(next.hour, next.minute))}", posted(Notif.ID_SALAWAT)!!.text(R.id.salawat_title))

        // Every media file reports a 4000 ms duration, so the service's player can load the adhan
        // under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
        val service = Robolectric.buildService(AdhanService::class.java, shadowOf(alarm(Alarms.ACTION_ADHAN)!!.operation).savedIntent)
            .create().startCommand(0, 1)
        val shadow = shadowOf(service.get())
        assertEquals(Notif.ID_ADHAN, shadow.lastForegroundNotificationId)
        assertEquals("حان وقت الفجر", shadow.lastForegroundNotification.text(R.id.title))
        assertTrue(AdhanService.player!!.isAdhanPlaying())
        // It ends by itself when the adhan has played.
        shadowOf(AdhanService.player!!.getPlayer("adhan")).invokeCompletionListener()
        assertTrue(shadow.isStoppedBySelf)
        assertTrue(shadow.isForegroundStopped)
        // The stop button ends it at once.
        service.startCommand(0, 2)
        assertTrue(AdhanService.player!!.isAdhanPlaying())
        service.withIntent(Intent(ctx, AdhanService::class.java).setAction("dev.telletra.app.action.STOP_ADHAN")).startCommand(0, 3)
        assertFalse(AdhanService.player!!.isAdhanPlaying())
        assertNull(posted(Notif.ID_ADHAN))
    }

    @Test
    fun bootReceiverReschedulesOnItsFourActionsOnly() {
        seed()
        // An unrelated broadcast schedules nothing.
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_SCREEN_ON))
        assertTrue(alarms().isEmpty())
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED)) {
            // All alarms are cancelled before each action, so the three found afterwards come from
            // that action alone; the action is the failure message.
            alarms().forEach { ctx.getSystemService(android.app.AlarmManager::class.java)!!.cancel(it.operation!!) }
            BootReceiver().onReceive(ctx, Intent(action))
            assertEquals(action, 3, alarms().size)
        }
    }
}
