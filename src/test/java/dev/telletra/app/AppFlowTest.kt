/*
 * Robolectric tests that walk the app's main flows from end to end: launching with fetched times,
 * reading and completing an adhkar set, counting salawat, in-app alerts, settings and their
 * alarms, the background page, the progress week, the manual adhan and the contact links. Each
 * test either builds an AppState and shows it or launches the activity, then clicks labels. It
 * checks the results against AppState fields, values read back through a new StateStore, the shown
 * texts, or the intents and alarms that the Robolectric shadows recorded.
 */
package dev.telletra.app

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import java.time.LocalDate
import java.time.ZoneId
import java.time.chrono.HijrahDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    @After
    fun tearDown() = closeActivities()

    @Test
    fun launchShowsTodaysFetchedTimesAndTheRamadanStart() {
        val provider = PrayerTimeProvider(ctx, StateStore(ctx))
        // The Gregorian date of day 1 of Hijri month 9 of 1448, as LocalDate prints it, written in
        // Arabic digits so it can be matched against the screen's text.
        val ramadan = toArabicDigits(LocalDate.from(HijrahDate.of(1448, 9, 1)).toString())
        val first = launch()
        // The first launch is waited on until refresh answers "cache" and the screen shows both
        // the cached isha time and that date.
        waitFor { provider.refresh() == "cache" && first.texts().containsAll(listOf(formatTimeString(provider.cachedTimes?.isha), ramadan)) }
        // A second launch finds the month cached, so its fetch changes nothing: the times still show.
        closeActivities()
        val activity = launch()
        waitFor(5) { activity.texts().containsAll(listOf(formatTimeString(provider.cachedTimes?.isha), ramadan)) }
        val texts = activity.texts()
        assertTrue(texts.contains(weekdayName()))
        // Every row built from the cached times must show its formatted time; the row's name is
        // the failure message.
        for (row in buildPrayerRows(provider.cachedTimes)) assertTrue(row.name, texts.contains(formatTime(row.t)))
    }

    @Test
    fun readerCountsAdvancesCompletesAndRestarts() {
        val app = AppState(ctx)
        val activity = show(app)
        activity.click("الأذكار")
        activity.click("أذكار المساء")
        val items = app.azkar.itemsFor("evening")
        assertEquals(Screen("reader", "evening", 0), app.currentScreen)
        // Item 0 takes one tap: after 600 ms of idling the reader has moved on to index 1.
        activity.click(items[0].text)
        idle(600)
        assertEquals(1, app.currentScreen.index)
        activity.click(items[1].text)
        idle(600)
        activity.click(items[2].text)
        // Item 2 takes three taps. After the first, the counter shows formatPair(1, 3) and the
        // index stays at 2, and the two further taps move it to 3.
        assertTrue(activity.texts().contains(formatPair(1, 3)))
        assertEquals(2, app.currentScreen.index)
        repeat(2) { activity.click(items[2].text) }
        idle(600)
        assertEquals(3, app.currentScreen.index)
        // Item 3 also takes three taps, after which the done screen shows and the evening set is
        // stored as done.
        repeat(3) { activity.click(items[3].text) }
        idle(600)
        assertEquals("done", app.currentScreen.name)
        assertTrue(StateStore(ctx).isDone("evening"))
        // Restarting goes back to item 0 and sets the stored evening count to 0.
        activity.click("إعادة")
        assertEquals(Screen("reader", "evening", 0), app.currentScreen)
        assertEquals(0, StateStore(ctx).getCount("evening", 0))
    }

    @Test
    fun salawatIsCountedFromTheCardTheBannerAndTheNotification() {
        seedTimes(minutesFromNow(0))
        // With the adhan setting off, the check below raises the salawat banner, whose button
        // label BannerSlot chooses for the "salawat" action.
        val app = AppState(ctx).apply { prayerTimes.refresh(); settings.putSetting("adhanOn", false) }
        val activity = show(app)
        activity.click("اللهم صل")
        // Each of the three paths adds one: the home card gives 1, the banner 2 and the receiver's
        // pray action 3. The banner button also clears the notification.
        assertEquals(1, StateStore(ctx).getSalawatCount())
        app.checkPrayerNotifications()
        activity.click("صلِّ")
        assertNull(app.notification)
        assertEquals(2, StateStore(ctx).getSalawatCount())
        SalawatActionReceiver().onReceive(ctx, Intent(SalawatActionReceiver.ACTION_PRAY))
        assertEquals(3, StateStore(ctx).getSalawatCount())
    }

    @Test
    fun inAppAlertsComeOncePerPrayerAndOpenDismissOrStop() {
        seedTimes(minutesFromNow(0))
        val app = AppState(ctx).apply { prayerTimes.refresh(); settings.putSetting("mOffset", 0) }
        val activity = show(app)
        // Each call yields the next alert for the same prayer: first the adhan, then the salawat
        // banner, then the "morning" reminder, and a fourth call yields nothing.
        app.checkPrayerNotifications()
        idle(100)
        assertTrue(app.adhanPlaying)
        activity.click("إيقاف")
        assertFalse(app.adhanPlaying)
        // The adhan was played for this prayer, so the salawat comes next, then the reminder.
        app.checkPrayerNotifications()
        assertFalse(app.adhanPlaying)
        assertEquals("salawat", app.notification?.id)
        activity.click("✕")
        assertNull(app.notification)
        app.checkPrayerNotifications()
        assertEquals("morning", app.notification?.action)
        // The open button passes the reminder's action to openReaderSet, which lands on the
        // morning set at item 0.
        activity.click("افتح")
        assertEquals(Screen("reader", "morning", 0), app.currentScreen)
        app.checkPrayerNotifications()
        assertNull(app.notification)
    }

    @Test
    fun alertsKeepToTheirWindowsAndADoneSetIsNotReminded() {
        // Fajr 240 minutes ago: past both the adhan's 3 minutes and the reminder's 240.
        seedTimes(minutesFromNow(-240), "", "", minutesFromNow(-3))
        val app = AppState(ctx).apply {
            prayerTimes.refresh()
            listOf("mOffset" to 0, "eOffset" to 0, "salawatOn" to false).forEach { (k, v) -> settings.putSetting(k, v) }
            // With evening marked done, no reminder shows; resetting that one set makes the same
            // check raise the evening reminder.
            settings.markDone("evening")
        }
        app.checkPrayerNotifications()
        assertFalse(app.adhanPlaying)
        assertNull(app.notification)
        app.settings.resetSet("evening")
        app.checkPrayerNotifications()
        assertEquals("evening", app.notification?.id)
    }

    @Test
    fun settingsPersistAndRescheduleTheAlarms() {
        seedTimes(minutesFromNow(30), "", minutesFromNow(60))
        val app = AppState(ctx)
        val activity = show(app)
        activity.click("الإعدادات")
        // An adhan alarm exists before the toggle and none exists after it, so changing the
        // setting reschedules the alarms.
        assertTrue(alarm(Alarms.ACTION_ADHAN) != null)
        activity.click("الأذان")
        activity.click("كل فترة")
        activity.click("Cairo")
        val store = StateStore(ctx)
        assertFalse(store.getBoolean("adhanOn"))
        assertEquals("every", store.getString("salawatMode"))
        assertEquals("Cairo", store.getString("city"))
        assertNull(alarm(Alarms.ACTION_ADHAN))
        waitFor { app.prayerTimes.source == "ok" }
    }

    @Test
    fun backgroundPageOpensTheExactAlarmPageAndTheMakersPages() {
        // Exact alarms are refused, so the background page shows its notice, and its allow button
        // starts the exact-alarm settings action.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val app = AppState(ctx)
        val activity = show(app)
        activity.click("الإعدادات")
        activity.click("العمل في الخلفية")
        assertEquals("background", app.currentScreen.name)
        assertTrue(activity.texts().contains("بدون المنبهات الدقيقة"))
        activity.click("السماح")
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, startedActivity().action)
        activity.click("شاومي")
        assertEquals("com.miui.securitycenter", startedActivity().component?.packageName)
        // Where no maker's page exists, the app's own details page opens.
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
        // The details intent is made resolvable, and checkActivities(true) makes Robolectric
        // reject starts that nothing resolves, so the second maker's button is expected to start
        // the details page.
        shadowOf(ctx.packageManager).addResolveInfoForIntent(details, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Details" }
        })
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        activity.click("هواوي")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, startedActivity().action)
    }

    @Test
    fun progressWeekMarksTheDoneSetsOfTheChosenDay() {
        StateStore(ctx).apply { markDone("morning"); incrementSalawat(); save() }
        val app = AppState(ctx)
        val activity = show(app)
        activity.click("التقدم")
        val today = LocalDate.now(ZoneId.of("Africa/Cairo"))
        assertTrue(activity.texts().containsAll(listOf("●", formatPair(0, 5) + " تمت", formatPair(0, 4), toArabicNumerals(1))))
        // A neighbouring day: the next one, or the previous one when currentDateIndex returns 6.
        val other = today.plusDays(if (currentDateIndex(null) == 6) -1 else 1)
        activity.click(weekdayShortName(other))
        assertTrue(activity.texts().contains("${weekdayName(other)} ${toArabicDigits(formatDate(other))}"))
        // On that other day, the done line shown for today is absent.
        assertFalse(activity.texts().contains(formatPair(0, 5) + " تمت"))
    }

    @Test
    fun manualAdhanTurnsTheAdhanOnAndAsksForThePermissionAgain() {
        StateStore(ctx).apply { putSetting("adhanOn", false); save() }
        val activity = launch()
        // Stands for any other request, so a new one from the app shows.
        activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
        activity.click("الإعدادات")
        activity.click("تجربة الأذان")
        // Code 71 as the last request shows that the app asked again after the camera request with
        // code 1.
        assertEquals(71, shadowOf(activity).lastRequestedPermission.requestCode)
        assertTrue(StateStore(ctx).getBoolean("adhanOn"))
        // AdhanSlot shows this text only while adhanPlaying is true.
        assertTrue(activity.texts().contains("وقت الصلاة"))
    }

    @Test
    fun contactLinksOpenMailAndTheWeb() {
        val activity = show(AppState(ctx))
        activity.click("الإعدادات")
        activity.click("البريد")
        // The mail link starts ACTION_SENDTO with a mailto address, and the web link starts
        // ACTION_VIEW with its page.
        startedActivity().let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("mailto:hello@telletra.example", it.dataString) }
        activity.click("إنستغرام")
        startedActivity().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://instagram.example/telletra", it.dataString) }
    }
}
