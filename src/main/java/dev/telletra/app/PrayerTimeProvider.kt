/*
 * Supplies daily prayer times for the city, country and method read from StateStore. They come
 * from a SharedPreferences JSON cache when it holds the day, and otherwise from an offline solar
 * estimate using a fixed coordinate table. refresh fills cachedTimes, source and fetchedAt from
 * the cache or the estimate. fetchFromApi downloads the current month, replaces that month's entry
 * under a key built from city, country, method and year-month, then sets today's times. timesFor
 * reads any day the same way without touching that state, and cache keys follow the current
 * settings, so changing them makes lookups miss earlier entries.
 */
package dev.telletra.app

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

/**
 * Prayer-time engine with a two-layer system:
 *  - base layer: offline-safe prayer times for a fixed list of Egyptian cities
 *    using a practical solar calculation,
 *  - refinement layer: monthly timetable from the Aladhan API, cached per city, country and method.
 */
class PrayerTimeProvider(ctx: Context, private val settings: StateStore) {
    /**
     * Holds one string value, "store", whose JSON maps each cache key to {fetched, timezone,
     * days}, with days keyed by formatDate() values.
     */
    private val prefs = ctx.getSharedPreferences("telletra.times.v2", Context.MODE_PRIVATE)
    /**
     * Latitude then longitude in degrees; keys are lowercase because computeTimes trims and
     * lowercases the city before looking it up.
     */
    val cityCoordinates = mapOf(
        "zagazig" to doubleArrayOf(30.5877, 31.5020),
        "cairo" to doubleArrayOf(30.0444, 31.2357),
        "alexandria" to doubleArrayOf(31.2001, 29.9187),
        "giza" to doubleArrayOf(30.0131, 31.2089),
        "mansoura" to doubleArrayOf(31.0409, 31.3785),
        "tanta" to doubleArrayOf(30.7865, 31.0004),
        "port said" to doubleArrayOf(31.2653, 32.3019),
        "suez" to doubleArrayOf(29.9668, 32.5498),
        "ismailia" to doubleArrayOf(30.5965, 32.2715),
        "asyut" to doubleArrayOf(27.1809, 31.1837),
        "luxor" to doubleArrayOf(25.6872, 32.6396),
        "aswan" to doubleArrayOf(24.0889, 32.8998),
        "banha" to doubleArrayOf(30.4667, 31.1833),
        "damietta" to doubleArrayOf(31.4165, 31.8133),
        "shibin el kom" to doubleArrayOf(30.5500, 31.0100)
    )

    var cachedTimes: PrayerTimes? = null
        private set

    // Epoch millis when cachedTimes was last fetched/refreshed (null → never fetched)
    var fetchedAt: Long? = null
        private set

    var source: String = "loading"
        private set // "loading" | "cache" | "estimated" | "ok"

    /** Load today's cached times for the current city synchronously (no network). */
    private fun loadCachedTimes(): Pair<PrayerTimes, Long?>? {
        // Only the entry for the current settings and current month is consulted, then today's day
        // inside it; a day without fajr counts as missing.
        val store = readStore()
        val entry = store.optJSONObject(cacheKey()) ?: return null
        val day   = entry.optJSONObject("days")?.optJSONObject(formatDate()) ?: return null
        if (!day.has("fajr")) return null

        val parsed = PrayerTimes(
            fajr = day.optString("fajr", null),
            sunrise = day.optString("sunrise", null),
            dhuhr = day.optString("dhuhr", null),
            asr = day.optString("asr", null),
            maghrib = day.optString("maghrib", null),
            isha = day.optString("isha", null),
            timezone = entry.optString("timezone", "Africa/Cairo"),
            hijri = day.optJSONObject("hijri")?.let { h ->
                HijriDate(h.optString("day"), h.optString("month"), h.optString("year"))
            }
        )

        // fetched is returned only when stored, so an entry lacking it gives a null fetchedAt
        // rather than zero.
        return parsed to entry.takeIf { it.has("fetched") }?.optLong("fetched")
    }

    /** Load cache, using city fallback only if no cached values. */
    fun refresh(): String {
        val cached = loadCachedTimes()
        if (cached != null) {
            cachedTimes = cached.first; source = "cache"; fetchedAt = cached.second
            return source
        }
        // The estimate uses Cairo's current date whatever the device zone, and clears fetchedAt
        // since no download backs it.
        val fallback = computeTimes(LocalDate.now(ZoneId.of("Africa/Cairo")), settings.getString("city"))
        cachedTimes = fallback; source = "estimated"; fetchedAt = null
        return source
    }

    /** Fetch current month from network; returns true iff today's times changed. */
    fun fetchFromApi(): Boolean {
        // The result compares this string form with the new one, so a successful download of
        // identical times returns false.
        val before = cachedTimes?.toString() ?: ""
        val mKey = formatYearMonth()
        // formatYearMonth() must start with a four-digit year, with the month number from the sixth
        // character on; toInt() needs plain digits there.
        val year = mKey.substring(0, 4)
        val month = mKey.substring(5).toInt()
        // A city such as "Port Said" is sent as Port+Said, since URLEncoder encodes spaces as plus
        // signs; the month goes without a leading zero because of toInt().
        val urlStr = "https://api.aladhan.com/v1/calendarByCity/$year/$month" +
                "?city=${URLEncoder.encode(settings.getString("city"), "UTF-8")}" +
                "&country=${URLEncoder.encode(settings.getString("country"), "UTF-8")}" +
                "&method=${settings.getInt("method", 5)}"

        // Any connection failure, HTTP error status or read failure becomes null and returns
        // false, leaving cache and state untouched; timeouts are 9 s to connect and 12 s to read.
        val body = try {
            val c = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                connectTimeout = 9000; readTimeout = 12000
                setRequestProperty("Accept", "application/json")
            }
            try { c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
        } catch (e: Exception) { null } ?: return false

        return try {
            val root = JSONObject(body)
            val data = root.optJSONArray("data") ?: return false
            val indexed = JSONObject()
            // A missing or blank meta.timezone falls back to Africa/Cairo, the same default the
            // cache readers use.
            val timezone = root.optJSONObject("meta")
                ?.optString("timezone")
                ?.takeIf { it.isNotBlank() }
                ?: "Africa/Cairo"

            // Entries lacking a date, a three-part date or timings are skipped instead of failing
            // the whole month.
            for (i in 0 until data.length()) {
                val entry = data.optJSONObject(i) ?: continue
                val gregorianDate = entry.optJSONObject("date")?.optJSONObject("gregorian")?.optString("date") ?: continue
                val parts = gregorianDate.split("-")
                if (parts.size != 3) continue
                // Reverses the dash-separated parts, e.g. "05-03-YYYY" becomes "YYYY-03-05"; this
                // must equal what formatDate() yields for that day, or later lookups miss it.
                val dayKey = "${parts[2]}-${parts[1]}-${parts[0]}"
                val t = entry.optJSONObject("timings") ?: continue
                val h = entry.optJSONObject("date")?.optJSONObject("hijri")
                // Uses the lowercase keys the readers expect, cuts each time at its first space,
                // takes the hijri month's "ar" name, and turns absent hijri fields into empty
                // strings.
                val normalized = JSONObject()
                    .put("fajr", sanitizeField(t.optString("Fajr")))
                    .put("sunrise", sanitizeField(t.optString("Sunrise")))
                    .put("dhuhr", sanitizeField(t.optString("Dhuhr")))
                    .put("asr", sanitizeField(t.optString("Asr")))
                    .put("maghrib", sanitizeField(t.optString("Maghrib")))
                    .put("isha", sanitizeField(t.optString("Isha")))
                    .put("hijri", JSONObject()
                        .put("day", h?.optString("day").orEmpty())
                        .put("month", h?.optJSONObject("month")?.optString("ar").orEmpty())
                        .put("year", h?.optString("year").orEmpty()))
                indexed.put(dayKey, normalized)
            }
            if (indexed.length() == 0) return false
            val store = readStore()
            // Replaces the whole month entry for the current key; other months and other settings
            // stay in the store.
            store.put(cacheKey(), JSONObject()
                .put("fetched", System.currentTimeMillis())
                .put("timezone", timezone)
                .put("days", indexed))
            saveStore(store)

            // The month is saved before this check, so a response without today still updates the
            // cache. In that case the method returns false and leaves cachedTimes, source and
            // fetchedAt as they were.
            val today = indexed.optJSONObject(formatDate()) ?: return false
            if (!today.has("fajr")) return false
            cachedTimes = PrayerTimes(
                fajr = today.optString("fajr", null),
                sunrise = today.optString("sunrise", null),
                dhuhr = today.optString("dhuhr", null),
                asr = today.optString("asr", null),
                maghrib = today.optString("maghrib", null),
                isha = today.optString("isha", null),
                timezone = timezone,
                hijri = today.optJSONObject("hijri")?.let { h ->
                    HijriDate(h.optString("day"), h.optString("month"), h.optString("year"))
                }
            ).also { source = "ok"; fetchedAt = System.currentTimeMillis() }
            val after = cachedTimes?.toString() ?: ""
            after != before
        } catch (e: Exception) { false }
    }

    /**
     * Reads the entry for the month containing day rather than the current month, so any cached
     * month resolves. Otherwise it computes an estimate, and hijri is always null.
     */
    fun timesFor(day: LocalDate): PrayerTimes {
        val entry = readStore().optJSONObject(dayCacheKey(day))
        val dayEntry = entry?.optJSONObject("days")?.optJSONObject(formatDate(day))
        if (entry == null || dayEntry == null || !dayEntry.has("fajr")) return computeTimes(day, settings.getString("city"))

        val timezone = entry.optString("timezone", "Africa/Cairo")
        return PrayerTimes(
            fajr = dayEntry.optString("fajr", null),
            sunrise = dayEntry.optString("sunrise", null),
            dhuhr = dayEntry.optString("dhuhr", null),
            asr = dayEntry.optString("asr", null),
            maghrib = dayEntry.optString("maghrib", null),
            isha = dayEntry.optString("isha", null),
            timezone = timezone,
            hijri = null
        )
    }

    /**
     * Dhuhr is solar noon. Fajr and sunrise lie one hour angle before it, while Asr, Maghrib and
     * Isha lie after it, with Maghrib mirroring sunrise.
     */
    fun computeTimes(day: LocalDate, cityName: String?): PrayerTimes {
        val key = cityName.orEmpty().trim().lowercase()
        val coords = cityCoordinates[key] ?: cityCoordinates["zagazig"]!!
        val latitude = coords[0]
        val longitude = coords[1]

        val jd = julianDay(day.year, day.monthValue, day.dayOfMonth)
        val dayJd = jd - longitude / 360.0

        val timezoneOffset = timezoneOffsetHours(day)

        fun solarNoon(base: Double, approxNoonHours: Double): Double {
            return normalizeHours(12.0 - sunPosition(base + approxNoonHours / 24.0)[1])
        }

        fun hourAngle(base: Double, targetLatitude: Double, sunAngle: Double, approxHours: Double): Double {
            val coords = sunPosition(base + approxHours / 24.0)
            val declination = coords[0]
            val declinationRad = declination * DEG
            val latRad = targetLatitude * DEG
            val angleRad = sunAngle * DEG
            // The angle is treated as depression below the horizon, so a positive sunAngle means
            // the sun is under it. The hour angle is converted from degrees to hours by dividing
            // by 15.
            val cosHaValue = (-sin(angleRad) - sin(declinationRad) * sin(latRad)) /
                (cos(declinationRad) * cos(latRad))
            // When the sun never reaches the angle that day, the cosine leaves [-1, 1]. NaN then
            // flows to formatTime, which returns a null time.
            if (cosHaValue > 1.0 || cosHaValue < -1.0) return Double.NaN
            return (acos(cosHaValue) * RAD) / 15.0
        }

        fun asrAngle(base: Double, targetLatitude: Double, approxNoonHours: Double): Double {
            val declination = sunPosition(base + approxNoonHours / 24.0)[0]
            // Asr altitude for a shadow factor of one, negated because hourAngle treats positive
            // angles as depression.
            return -Math.atan(1.0 / (1.0 + tan(abs(targetLatitude - declination) * DEG))) * RAD
        }

        val fajrAngle = 19.5
        val ishaAngle = 17.5
        val sunsetSunriseAngle = 0.833

        // The inner call, evaluated 0.5 hours into the day, gives a first noon near 12 hours; the
        // outer call re-evaluates the equation of time at that estimate.
        val tDhuhr = solarNoon(dayJd, solarNoon(dayJd, 0.5))
        val hSunrise = hourAngle(dayJd, latitude, sunsetSunriseAngle, tDhuhr)
        val hFajr = hourAngle(dayJd, latitude, fajrAngle, tDhuhr)
        val hAsr = asrAngle(dayJd, latitude, tDhuhr)

        // timezone is fixed to Africa/Cairo whichever city is chosen, matching
        // timezoneOffsetHours.
        return PrayerTimes(
            fajr = formatTime(timezoneOffset, longitude, tDhuhr - hFajr),
            sunrise = formatTime(timezoneOffset, longitude, tDhuhr - hSunrise),
            dhuhr = formatTime(timezoneOffset, longitude, tDhuhr),
            asr = formatTime(timezoneOffset, longitude, tDhuhr + hourAngle(dayJd, latitude, hAsr, tDhuhr)),
            maghrib = formatTime(timezoneOffset, longitude, tDhuhr + hSunrise),
            isha = formatTime(timezoneOffset, longitude, tDhuhr + hourAngle(dayJd, latitude, ishaAngle, tDhuhr)),
            timezone = "Africa/Cairo"
        ) }

    private fun saveStore(store: JSONObject) {
        prefs.edit().putString("store", store.toString()).apply()
    }

    private fun readStore(): JSONObject {
        // A missing or corrupt store reads as an empty object, so the next save overwrites it.
        return try { JSONObject(prefs.getString("store", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }
    }

    // Keeps only the part before the first space (e.g. drops a timezone suffix).
    private fun sanitizeField(value: String?): String =
        if (value == null) "" else value.substringBefore(" ").trim()

    private fun cacheKey(): String {
        // Lowercasing makes city and country case-insensitive: "Cairo|Egypt|5|…" and
        // "cairo|egypt|5|…" share one entry.
        return "${settings.getString("city").trim()}|${settings.getString("country").trim()}|${settings.getInt("method")}|${formatYearMonth()}".lowercase()
    }

    /**
     * Same layout as cacheKey but using the month of date.
     */
    private fun dayCacheKey(date: LocalDate): String {
        return "${settings.getString("city").trim()}|${settings.getString("country").trim()}|${settings.getInt("method")}|${formatYearMonth(date)}".lowercase()
    }

    /**
     * Converts a Gregorian date to the Julian day at 0h UT, counting January and February as
     * months 13 and 14 of the prior year. For 2000-01-01: y=1999, m=13, a=19, b=-13, giving
     * 2452653+428+1-13-1524.5 = 2451544.5.
     */
    private fun julianDay(year: Int, month: Int, day: Int): Double {
        var y = year
        var m = month
        if (m <= 2) {
            y -= 1
            m += 12
        }
        val a = floor(y / 100.0)
        val b = 2 - a + floor(a / 4.0)
        return floor(365.25 * (y + 4716)) + floor(30.6001 * (m + 1)) + day + b - 1524.5
    }

    /** Returns [declination in degrees, equation of time in hours]. */
    private fun sunPosition(jd: Double): DoubleArray {
        // Days since JD 2451545.0. g is the mean anomaly, q the mean longitude, l the ecliptic
        // longitude and e the obliquity, all in degrees.
        val d = jd - 2451545.0
        val g = normalizeDegrees(357.529 + 0.98560028 * d)
        val q = normalizeDegrees(280.459 + 0.98564736 * d)
        val l = normalizeDegrees(q + 1.915 * Math.sin(g * DEG) + 0.020 * Math.sin(2 * g * DEG))
        val e = 23.439 - 0.00000036 * d
        val tanValue = cos(e * DEG) * sin(l * DEG)
        val ra = atan2(tanValue, cos(l * DEG)) * RAD
        val eqtime = q / 15.0 - normalizeHours(ra / 15.0)
        val decl = asin(sin(e * DEG) * sin(l * DEG)) * RAD
        return doubleArrayOf(decl, eqtime)
    }

    /**
     * Wraps into [0, 24) for negative values too: -1 gives 23 and 25 gives 1.
     */
    private fun normalizeHours(value: Double): Double =
        ((value % 24.0) + 24.0) % 24.0

    private fun normalizeDegrees(value: Double): Double =
        ((value % 360.0) + 360.0) % 360.0

    private fun formatTime(timezoneOffsetHours: Double, longitude: Double, timeGMT: Double): String? {
        if (timeGMT.isNaN()) return null
        // Converts to Cairo clock time. With offset 2 at longitude 31.2357, a value of 12.0 gives
        // 12 + 2 − 2.0824 = 11.9176, printed as 11:55.
        val total = normalizeHours(timeGMT + timezoneOffsetHours - longitude / 15.0)
        var hour = floor(total).toInt()
        var minutes = Math.round((total - hour) * 60).toInt()
        // Rounding can reach 60 minutes: 13.995 h gives 13 and 60, carried to 14:00, and 23.995
        // wraps to 00:00.
        if (minutes == 60) {
            hour = (hour + 1) % 24
            minutes = 0
        }
        return "${twoDigits(hour)}:${twoDigits(minutes)}"
    }

    /**
     * Takes Cairo's offset at 10:00 UTC on that day, so daylight saving follows the date; if the
     * zone rules fail, 2 hours is assumed.
     */
    private fun timezoneOffsetHours(day: LocalDate): Double {
        return try {
            val at = LocalDateTime.of(day.year, day.monthValue, day.dayOfMonth, 10, 0)
                .toInstant(ZoneOffset.UTC)
            ZoneId.of("Africa/Cairo").rules.getOffset(at).totalSeconds.toDouble() / 3600.0
        } catch (e: Exception) {
            2.0
        }
    }

    companion object {
        private const val DEG = PI / 180.0
        private const val RAD = 180.0 / PI
    }
}
