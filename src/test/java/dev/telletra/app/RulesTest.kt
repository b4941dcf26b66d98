/*
 * Checks, under Robolectric, the rules the app's jobs rest on: update-feed checks, the pre-prayer
 * alert window, clock formatting, the salawat slot, saved state with its defaults and migration,
 * the prayer timetable and the adhkar lists. Tests build on the shared application context, so
 * what one writes to shared preferences the next can see. The timetable test answers HTTPS from
 * Timetable.body and clears it in finally.
 */
package dev.telletra.app

import android.content.Context
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on, grouped by part. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun updateParserAllowsOnlyTheUpdateHostAndNewerCodes() {
        // The host compares case-insensitively, and an explicit port 443 still passes.
        for (url in listOf("https://updates.example/a.apk", "https://UPDATES.example:443/a")) assertTrue(url, AppUpdateParser.isAllowedUrl(url))
        // Refused: no URL, plain http, the host only in the path, a longer host under another
        // domain, a subdomain, and a userinfo part that leaves evil.example as the real host.
        for (url in listOf(null, "http://updates.example/a", "https://evil.example/updates.example", "https://updates.example.evil.com/a", "https://cdn.updates.example/a", "https://updates.example:pw@evil.example/a.apk")) {
            assertFalse(url, AppUpdateParser.isAllowedUrl(url))
        }
        val day = 86_400_000L
        // A gap of exactly one day counts as stale (0 to day here, 1 to day + 1 below), while day
        // − 1 does not.
        assertTrue(AppUpdateParser.isStale(0L, day))
        assertFalse(AppUpdateParser.isStale(1L, day))
        assertTrue(AppUpdateParser.isStale(1L, day + 1))
        // A null code leaves versionCode out; the name and notes carry spaces, a newline and a tab
        // for the parser to tidy.
        fun body(code: Int?, url: String = "https://updates.example/a.apk") =
            """{${code?.let { "\"versionCode\": $it, " } ?: ""}"versionName": " 6.0 ", "url": "$url", "notes": "a\n\tb   c"}"""
        // Code 6 beats the installed 5; the name comes back trimmed and each run of whitespace in
        // the notes becomes one space.
        assertEquals(UpdateInfo(6, "6.0", "https://updates.example/a.apk", "a b c"), AppUpdateParser.parseUpdate(body(6), 5))
        assertNull(AppUpdateParser.parseUpdate(body(5), 5))
        // Without versionCode nothing is offered, even against installed code 0.
        assertNull(AppUpdateParser.parseUpdate(body(null), 0))
        // A newer code on a disallowed host is refused as a whole.
        assertNull(AppUpdateParser.parseUpdate(body(6, "https://evil.example/a.apk"), 5))
        assertNull(AppUpdateParser.parseUpdate("{oops", 5))
        // 100 characters are cut to 90, the last being the ellipsis.
        val long = AppUpdateParser.cleanNotes("x".repeat(100))
        assertEquals(90, long.length)
        assertTrue(long.endsWith("…"))
    }

    @Test
    fun preAlertKeepsItsLeadAndWindow() {
        val noonPrayer = ZonedDateTime.of(2026, 12, 1, 12, 0, 0, 0, ZoneId.of("Africa/Cairo"))
        val prayers = listOf("الشروق" to noonPrayer.minusHours(5), "الظهر" to noonPrayer, "العصر" to noonPrayer, "المغرب" to noonPrayer.plusHours(5))
        // At 11:54:30 Dhuhr's alert at 11:55 is 30 s away and nothing is offered, while at
        // 11:54:14 (46 s away) it is: the two bound the window.
        assertNull(nextPreAlert(noonPrayer.minusSeconds(330), prayers.take(2)))
        // Five minutes of lead: noon's alert fires at 11:55.
        assertEquals(PreSlot("dhuhr", "الظهر", noonPrayer.minusMinutes(5)), nextPreAlert(noonPrayer.minusSeconds(346), prayers))
        // At noon the alerts of Dhuhr and of Asr, which shares its time, are both behind, so
        // Maghrib's is next.
        assertEquals("maghrib", nextPreAlert(noonPrayer, prayers)?.key)
        val fire = 1_000_000L
        // Due from 330 s before the fire time up to, not including, it: 1,000,000 − 330,000 =
        // 670,000 is the first due millisecond.
        assertTrue(isAlertDue(true, true, true, 670_000L, fire))
        assertTrue(isAlertDue(true, true, true, 999_999L, fire))
        assertFalse(isAlertDue(true, true, true, 669_999L, fire))
        assertFalse(isAlertDue(true, true, true, fire, fire))
        // A fire time of 0 is not due, even 1 ms before it.
        assertFalse(isAlertDue(true, true, true, -1L, 0L))
        // With the second flag false nothing is due inside the window.
        assertFalse(isAlertDue(true, false, true, 700_000L, fire))
    }

    @Test
    fun timesFormatInTwelveHoursWithArabicDigitsAndWrap() {
        // Hour 0 shows as 12 with the morning mark; digits are Arabic-Indic, minutes two wide, and
        // the hour unpadded.
        assertEquals("١٢:٠٥ ص", formatTime(ClockTime(0, 5)))
        assertEquals("١١:٥٩ ص", formatTime(ClockTime(11, 59)))
        assertEquals("١٢:٠٠ م", formatTime(ClockTime(12, 0)))
        assertEquals("١:٠٧ م", formatTime(ClockTime(13, 7)))
        assertEquals("—", formatTime(null))
        // Adding wraps both ways: 0:10 − 30 min = 23:40, 23:50 + 20 min = 0:10.
        assertEquals(ClockTime(23, 40), addMinutes(ClockTime(0, 10), -30))
        assertEquals(ClockTime(0, 10), addMinutes(ClockTime(23, 50), 20))
        assertEquals(ClockTime(5, 30), parseTime("05:30 (EET)"))
        // Arabic-Indic digits, empty text, a one-digit minute and null all fail to parse.
        for (bad in listOf("٠٥:٣٠", "", "5:3", null)) assertNull(bad, parseTime(bad))
    }

    @Test
    fun salawatFollowsTheLatestPrayerWithinFourHoursOrTheIntervalSlot() {
        val store = StateStore(ctx)
        val times = PrayerTimes(fajr = minutesFromNow(-241), dhuhr = minutesFromNow(-239), asr = minutesFromNow(1), timezone = noon)
        // Dhuhr is the latest past prayer within four hours (240 minutes); Fajr, at 241, is
        // beyond.
        assertEquals("dhuhr" to "الظهر", currentSalawatSlot(store, times)?.let { it.first to it.second })
        // Without Dhuhr the only past prayer is too old and the coming Asr does not count.
        assertNull(currentSalawatSlot(store, times.copy(dhuhr = null)))
        store.putSetting("salawatMode", "every")
        store.putSetting("salawatEvery", 30)
        val now = ZonedDateTime.now(ZoneId.of(noon))
        // The current half hour rounded down: at 12:47 the slot is 12:30, keyed "m750" (12 × 60 +
        // 30), with no prayer name.
        val slot = ClockTime(now.hour, if (now.minute < 30) 0 else 30)
        assertEquals(Triple("m${slot.totalMinutes}", null, slot), currentSalawatSlot(store, times))
    }

    private fun storeWith(state: String) = StateStore(ctx.apply {
        // commit, not apply, so the write is finished before the store is built on it.
        getSharedPreferences("telletra.v1", Context.MODE_PRIVATE).edit().putString("state", state).commit()
    })

    @Test
    fun stateStoreMergesDefaultsMigratesAndTracksSets() {
        // Stored settings win; missing ones come from the defaults.
        val merged = storeWith("""{"settings": {"city": "Cairo", "sounds": false}}""")
        assertEquals("Cairo", merged.getString("city"))
        assertFalse(merged.getBoolean("sounds"))
        assertEquals(30, merged.getInt("mOffset"))
        assertEquals("prayers", merged.getString("salawatMode"))
        // The old "2h" mode becomes "every" with 120, replacing the stored 45.
        val migrated = storeWith("""{"settings": {"salawatMode": "2h", "salawatEvery": 45}}""")
        assertEquals("every", migrated.getString("salawatMode"))
        assertEquals(120, migrated.getInt("salawatEvery"))
        migrated.setCount("morning", 2, 3)
        migrated.setPos("morning", 2)
        // Done records a time and resets the position to 0 but keeps counts.
        migrated.markDone("morning")
        assertTrue(migrated.isDone("morning"))
        assertNotNull(migrated.getDoneAt("morning"))
        assertEquals(0, migrated.getPos("morning"))
        assertEquals(3, migrated.getCount("morning", 2))
        migrated.resetSet("morning")
        assertFalse(migrated.isDone("morning"))
        assertNull(migrated.getDoneAt("morning"))
        assertEquals(0, migrated.getCount("morning", 2))
    }

    @Test
    fun timetableCacheWinsBadEntriesAreSkippedAndAnEmptyMonthKeepsTheStore() {
        seedTimes("04:59", "06:30", "11:50", "14:40", "17:00", "18:20")
        val provider = PrayerTimeProvider(ctx, StateStore(ctx))
        assertEquals("cache", provider.refresh())
        assertEquals("04:59", provider.cachedTimes?.fajr)
        assertEquals(noon, provider.timesFor(LocalDate.now(ZoneId.of("Africa/Cairo")).plusDays(1)).timezone)
        val old = LocalDate.of(2020, 1, 1)
        // A month outside the cache is computed for Zagazig.
        assertEquals(provider.computeTimes(old, "Zagazig"), provider.timesFor(old))
        // An unknown name gives the same times as " zagazig ", while Aswan's differ, so the city
        // matters.
        assertEquals(provider.computeTimes(old, " zagazig "), provider.computeTimes(old, "Nowhere"))
        assertNotEquals(provider.computeTimes(old, "Aswan"), provider.computeTimes(old, "Zagazig"))
        // Turns yyyy-MM-dd into the API's dd-MM-yyyy: 2026-12-01 becomes 01-12-2026.
        val today = formatDate().split("-").reversed().joinToString("-")
        try {
            // Later entries of the same day would replace the good one, were they not skipped.
            Timetable.body = """{"meta": {"timezone": "Africa/Cairo"}, "data": [
                {"date": {"gregorian": {"date": "$today"}}, "timings": {"Fajr": "05:01 (EET)", "Isha": "18:30 (EET)"}},
                5, {"date": {"gregorian": {"date": "bad"}}, "timings": {}}, {"date": {"gregorian": {"date": "$today"}}}]}"""
            // One good entry suffices; the bare 5 and the bad date are passed over.
            assertTrue(provider.fetchFromApi())
            // API times replace the cached 04:59, lose the zone label and take the zone from meta.
            assertEquals(listOf("ok", "05:01", "18:30", "Africa/Cairo"), provider.cachedTimes!!.let { listOf(provider.source, it.fajr, it.isha, it.timezone) })
            Timetable.body = """{"data": []}"""
            // An empty month fails the fetch, and a new provider still reads 05:01, so the stored
            // month was kept.
            assertFalse(provider.fetchFromApi())
            assertEquals("05:01", PrayerTimeProvider(ctx, StateStore(ctx)).timesFor(LocalDate.now(ZoneId.of("Africa/Cairo"))).fajr)
        } finally {
            Timetable.body = null
        }
    }

    @Test
    fun adhkarSkipNonObjectEntriesAndReadMissingOnesAsEmpty() {
        // Non-object entries are skipped; a missing count reads as 1, a missing or null ref or
        // note as null.
        val repo = AzkarRepository(withAzkar("""{"evening": [1, "x", {"text": "e", "count": 3, "ref": null, "note": "n"}, {"text": "f"}]}"""))
        assertEquals(listOf(Dhikr("e", 3, null, "n"), Dhikr("f", 1, null, null)), repo.itemsFor("evening"))
        assertTrue(repo.itemsFor("morning").isEmpty())
        val shipped = AzkarRepository(ctx)
        // The shipped noon set shows the morning items; evening differs.
        assertEquals(shipped.itemsFor("morning"), shipped.itemsFor("noon"))
        assertNotEquals(shipped.itemsFor("evening"), shipped.itemsFor("morning"))
    }
}
