package dev.telletra.app

import android.app.AlarmManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ApkAssets
import android.content.res.AssetManager
import androidx.activity.compose.setContent
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

val ctx: Context get() = RuntimeEnvironment.getApplication()

/** A zone where it is now about noon, so times a few hours either side stay on today. */
val noon: String = ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).hour).id

/** The clock time [delta] minutes from now in [noon], as the timetable writes it. */
fun minutesFromNow(delta: Int): String {
    val m = currentMinutesOfDay(noon) + delta
    return "${twoDigits(m / 60)}:${twoDigits(m % 60)}"
}

/** Writes the times ("HH:mm", fajr, sunrise, dhuhr, asr, maghrib, isha) into the timetable cache, in [noon], for every day near today. */
fun seedTimes(vararg times: String) {
    val store = JSONObject()
    val today = LocalDate.now(ZoneId.of("Africa/Cairo"))
    for (day in (-1L..2L).map { today.plusDays(it) }) {
        val key = "zagazig|egypt|5|${formatYearMonth(day)}"
        val month = store.optJSONObject(key) ?: JSONObject().put("timezone", noon).put("days", JSONObject()).also { store.put(key, it) }
        val names = listOf("fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha")
        month.getJSONObject("days").put(formatDate(day), JSONObject().apply { names.zip(times).forEach { (n, t) -> put(n, t) } })
    }
    ctx.getSharedPreferences("telletra.times.v2", Context.MODE_PRIVATE).edit().putString("store", store.toString()).commit()
}

private val started = mutableListOf<ActivityController<MainActivity>>()

/** Starts MainActivity as Android would. */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get()

/** The app's screens for [app] at a fixed time of day, hosted in MainActivity. */
fun show(app: AppState, minutes: Int = currentMinutesOfDay(null)) = launch().also {
    it.setContent { TelletraRoot(app, autoRefresh = false, initialMinutes = minutes) }
    idle(100)
}

/**
 * Ends the activities a test started and lets their last frames run: a frame Compose has asked
 * for and never got would stall it in the tests after.
 */
fun closeActivities() {
    started.forEach { it.pause().stop().destroy() }
    started.clear()
    idle(500)
}

fun alarms() = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms

/** The scheduled alarm whose intent has [action], or null. */
fun alarm(action: String) = alarms().firstOrNull { shadowOf(it.operation).savedIntent.action == action }

fun startedActivity() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** Answers the app's HTTPS requests with [body] while it is set; else the network (the stand-in) does. */
object Timetable {
    var body: String? = null

    init {
        val https = URL::class.java.getDeclaredField("handler").apply { isAccessible = true }.get(URL("https://api.aladhan.com/"))
        val open = URLStreamHandler::class.java.getDeclaredMethod("openConnection", URL::class.java).apply { isAccessible = true }
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection = body?.let { b ->
                    object : HttpURLConnection(u) {
                        override fun getInputStream() = b.byteInputStream()
                        override fun connect() {}
                        override fun disconnect() {}
                        override fun usingProxy() = false
                    }
                } ?: open.invoke(https, u) as URLConnection
            }
        }
    }
}

/** A context whose assets hold only azkar.json with [json]. */
fun withAzkar(json: String): Context {
    val apk = File.createTempFile("azkar", ".apk").apply { deleteOnExit() }
    ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("assets/azkar.json")); it.write(json.toByteArray()) }
    val assets = AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.path)).build()
    return object : ContextWrapper(ctx) { override fun getAssets() = assets }
}
