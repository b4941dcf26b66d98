/*
 * Robolectric tests for the two network jobs: fetching the prayer timetable and checking for an
 * app update. Responses are read from files in the directory named by the stub.dir property. Each
 * test rewrites the version file through serve and restores it afterwards. The timetable test
 * follows the source field from "estimated" through "ok" to "cache", across app instances and
 * cities. The update tests drive the settings button and the daily check through each status the
 * screen shows.
 */
package dev.telletra.app

import android.content.Context
import android.content.Intent
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs that go through the network stand-in (stubs/). */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val served = File(System.getProperty("stub.dir"), "telletra-version.json")
    /**
     * This is read once at construction and written back in tearDown, so edits made by serve or by
     * the not-json case do not carry into the next test.
     */
    private val original = served.readText()

    /**
     * Sets any versionCode to code and the "1.0" version name to code.0, so serve(2) offers
     * versionCode 2 named "2.0".
     */
    private fun serve(code: Int) = served.writeText(original.replace(Regex("\"versionCode\": *\\d+"), "\"versionCode\": $code").replace("\"1.0\"", "\"$code.0\""))

    @After
    fun tearDown() {
        served.writeText(original)
        closeActivities()
    }

    @Test
    fun fetchedTimetableReplacesTheEstimateAndIsCachedPerCityAndMonth() {
        val app = AppState(ctx)
        assertEquals("estimated", app.prayerTimes.refresh())
        val estimate = app.prayerTimes.cachedTimes
        app.refreshTimes()
        waitFor { app.prayerTimes.source == "ok" }
        assertNotEquals(estimate, app.prayerTimes.cachedTimes)
        assertTrue(app.prayerTimes.cachedTimes?.hijri != null)
        val again = PrayerTimeProvider(ctx, StateStore(ctx))
        assertEquals("cache", again.refresh())
        // The hijri field is cleared on both sides, so only the timetable itself must match
        // between the fetching instance and a fresh one that reads the cache.
        assertEquals(app.prayerTimes.cachedTimes?.copy(hijri = null), again.cachedTimes?.copy(hijri = null))
        app.settings.putSetting("city", "Aswan")
        // Aswan has no cached month, so refresh falls back to the estimate.
        assertEquals("estimated", app.prayerTimes.refresh())
        // A city the timetable does not know keeps the estimate.
        app.settings.putSetting("city", "Atlantis")
        app.prayerTimes.refresh()
        assertEquals(false, app.prayerTimes.fetchFromApi())
        assertEquals("estimated", app.prayerTimes.source)
    }

    @Test
    fun manualUpdateCheckSaysEachStatusOffersTheDownloadAndDismisses() {
        val app = AppState(ctx)
        val activity = show(app)
        activity.click("الإعدادات")
        fun check(): UpdateStatus {
            activity.click("البحث عن تحديث")
            waitFor { app.updateStatus != UpdateStatus.Checking }
            return app.updateStatus
        }
        assertEquals(UpdateStatus.UpToDate, check())
        assertTrue(activity.texts().contains("لديك أحدث إصدار"))
        serve(2)
        assertEquals(UpdateStatus.Available, check())
        assertTrue(activity.texts().containsAll(listOf("يتوفر تحديث", "إصدار 2.0")))
        activity.click("تنزيل")
        startedActivity().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://updates.example/telletra.apk", it.dataString) }
        activity.click("لاحقًا")
        assertNull(app.updateInfo)
        // A body that is not JSON ends the check in Failed.
        served.writeText("not json")
        assertEquals(UpdateStatus.Failed, check())
        assertTrue(activity.texts().contains("تعذر البحث عن تحديث"))
    }

    @Test
    fun dailyUpdateCheckShowsANewerVersionUntilItIsDismissed() {
        serve(2)
        val app = AppState(ctx)
        val activity = show(app)
        app.checkUpdate()
        waitFor { app.updateInfo != null }
        assertTrue(activity.texts().contains("تحديث جديد 2.0"))
        activity.click("لاحقًا")
        assertNull(app.updateInfo)
        // The next day's check finds the same version and keeps it hidden.
        val prefs = ctx.getSharedPreferences("telletra.extras", Context.MODE_PRIVATE)
        // Moving the stored check time back to 1 lets a new AppState check again, and the wait
        // ends once a newer time is recorded, which shows that the check finished.
        prefs.edit().putLong("updateCheckedAt", 1L).commit()
        val nextDay = AppState(ctx).apply { checkUpdate() }
        waitFor { prefs.getLong("updateCheckedAt", 0L) > 1L }
        assertNull(nextDay.updateInfo)
    }
}
