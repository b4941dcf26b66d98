package dev.telletra.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The app's shared state holder: screen and reader progress, prayer-time reminders, adhan
 * and salawat alerts, the Ramadan start date and update checks.
 * Notifications are surfaced in-app as a `notification` state rather than through the OS shade.
 */
class AppState(ctx: Context) {

    val app: Context = ctx
    val settings = StateStore(ctx)
    val azkar = AzkarRepository(ctx)
    val prayerTimes = PrayerTimeProvider(ctx, settings)
    val feedback = AdhanPlayer(ctx)
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. Main means state is
     * written back on the main thread after each withContext(IO).
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val prefs: SharedPreferences = ctx.getSharedPreferences("telletra.extras", Context.MODE_PRIVATE)

    // Current screen (name, set and index).
    var currentScreen: Screen by mutableStateOf(Screen())
    // Bumped whenever state mutates, to force recomposition.
    var refreshTick by mutableIntStateOf(0)

    // Minutes of the day, kept current by TelletraRoot's clock loop.
    var now by mutableIntStateOf(0)

    var selectedIndex by mutableIntStateOf(currentDateIndex(null))

    /** The in-app notification currently shown, if any. */
    var notification: Notification? by mutableStateOf(null)

    /** True while the adhan is playing. */
    var adhanPlaying by mutableStateOf(false)

    /** Ramadan's first day from the official API, cached in prefs as `yyyy-MM-dd`. */
    var ramadanStart: LocalDate? by mutableStateOf(null)

    init {
        // The lambdas read the settings each time a sound plays, so toggling takes effect without
        // calling these again.
        feedback.soundEnabled = { settings.getBoolean("sounds") }
        feedback.salawatEnabled = { settings.getBoolean("salawatSound") }
    }

    /** Version code of the installed copy, for comparing with the published metadata. */
    val versionCode: Long
        get() = try {
            val info = app.packageManager.getPackageInfo(app.packageName, 0)
            // longVersionCode exists only from API 28. Older devices fall back to the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
            else @Suppress("DEPRECATION") info.versionCode.toLong()
        } catch (_: Exception) { 0L }

    val versionName: String
        get() = try {
            app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }

    fun openHome() {
        feedback.play("page")
        currentScreen = Screen("home")
        bump()
    }

    fun openSection(name: String) {
        currentScreen = Screen(name)
        bump()
    }

    // ---- Navigation & counting ----

    /** Open a set, resuming at the saved position (or 0 if finished). */
    fun openReaderSet(set: String) {
        val saved = settings.getPos(set)
        // Restarts at 0 when the set is done or when the saved index no longer fits the item list.
        val idx = if (saved >= azkar.itemsFor(set).size || settings.isDone(set)) 0 else saved
        feedback.play("page")
        currentScreen = Screen("reader", set, idx)
        bump()
    }

    /** Advance to the next or previous Dhikr, completing the set when it runs out. */
    fun advanceReader(step: Int) {
        val screen = currentScreen
        if (screen.name != "reader") return
        val set = screen.set ?: return
        val items = azkar.itemsFor(set)
        val next = screen.index + step
        when {
            next >= items.size -> completeSet(set)
            next < 0 -> return
            else -> {
                feedback.play("page")
                settings.setPos(set, next)
                settings.save()
                currentScreen = Screen("reader", set, next)
                bump()
            }
        }
    }

    /**
     * Count a tap on the current item: increments the persisted count, plays the tap sound,
     * then auto-advances to the next item on the final tap. The +1 runs synchronously (and
     * persists) so rapid taps and the final tap that completes the set are never lost; only
     * the auto-advance is deferred. A tap after the count is already complete moves on.
     */
    fun onReaderTap() {
        val screen = currentScreen
        if (screen.name != "reader") return
        val set = screen.set ?: return
        val item = azkar.itemsFor(set).getOrNull(screen.index) ?: return
        val current = settings.getCount(set, screen.index)
        // Reaching here means the count is already full. This covers a tap during the 560 ms
        // auto-advance delay, which moves on at once.
        if (current >= item.count) {
            // Count already complete (within the auto-advance window): move on.
            advanceReader(1)
            return
        }
        val newCount = current + 1
        settings.setCount(set, screen.index, newCount)
        settings.setPos(set, screen.index)
        settings.save()
        feedback.play("tap")
        bump()
        if (newCount >= item.count) {
            scope.launch {
                delay(560)
                // The delayed advance runs only if the reader is still on the same index. This
                // keeps it from skipping an item after the user navigated in the meantime.
                if (currentScreen.name == "reader" && currentScreen.index == screen.index) advanceReader(1)
            }
        }
    }

    fun recordSalawat() {
        feedback.play("salawat")
        settings.incrementSalawat()
        settings.save()
        bump()
    }

    fun restartReader(set: String) {
        feedback.play("page")
        settings.resetSet(set)
        settings.save()
        currentScreen = Screen("reader", set, 0)
        bump()
    }

    fun clearNotification() {
        notification = null
        bump()
    }

    /** Silence the adhan audio and dismiss the alert. */
    fun stopAdhan() {
        feedback.stopAdhan()
        adhanPlaying = false
        bump()
    }

    /** Manually trigger the adhan: enable it if needed, start the sound and watch until it ends. */
    fun triggerAdhan() {
        if (!settings.getBoolean("adhanOn")) {
            settings.putSetting("adhanOn", true)
            settings.save()
            requestNotificationPermission?.invoke()
        }
        feedback.playAdhan()
        adhanPlaying = true
        notification = null
        bump()
        watchAdhan()
    }

    /** Keep the adhan alert in view until playback ends or a safety ceiling is reached. */
    fun watchAdhan() {
        scope.launch {
            // This wait comes before the first isAdhanPlaying check, so playback that has not yet
            // started is not read as finished.
            delay(900)
            var guard = 0
            // 400 polls of 500 ms is 200 s. With the initial 900 ms delay, the alert clears after
            // at most about 201 s.
            while (feedback.isAdhanPlaying() && guard < 400) { // ~3.3min ceiling
                delay(500); guard++
            }
            adhanPlaying = false
            bump()
        }
    }

    fun completeSet(set: String) {
        feedback.play("complete")
        settings.markDone(set)
        settings.save()
        currentScreen = Screen("done", set, 0)
        bump()
    }

    // ---- Prayer times, reminders, adhan & salawat ----

    /** Load prayer times, sounds, the Ramadan date and update info. */
    fun startup() {
        prayerTimes.refresh()
        bump()
        feedback.preloadSounds()
        loadRamadan()
        refreshTimes()
        checkUpdate()
    }

    fun loadRamadan() {
        // The cache key and the request path both name Hijri year 1448, so they must change
        // together.
        val saved = prefs.getString("ramadan_1448", null)
        if (saved != null) {
            ramadanStart = parseRamadanDate(saved)
            // The download is skipped only while the cached start is strictly in the future. From
            // the start day on, each launch fetches again, and a failed fetch leaves the cached
            // value in place.
            if (isDateAfterToday(saved)) return
        }
        scope.launch {
            val apiDate = withContext(Dispatchers.IO) { downloadRamadanDate() }
            if (apiDate != null) {
                prefs.edit().putString("ramadan_1448", apiDate).apply()
                ramadanStart = parseRamadanDate(apiDate)
            }
        }
    }

    private fun parseRamadanDate(date: String): LocalDate? {
        return try {
            val parsed = LocalDate.parse(date)
            // Keeps only dates from today onward in Cairo time. isAfter(today minus one day) is
            // true for today itself, so a start date equal to today is kept and yesterday's
            // becomes null.
            if (parsed.isAfter(LocalDate.now(ZoneId.of("Africa/Cairo")).minusDays(1))) parsed else null
        } catch (_: Exception) {
            null
        }
    }

    private fun isDateAfterToday(date: String): Boolean {
        return try {
            LocalDate.parse(date).isAfter(LocalDate.now(ZoneId.of("Africa/Cairo")))
        } catch (_: Exception) {
            false
        }
    }

    private fun downloadRamadanDate(): String? {
        return try {
            val conn = URL("https://api.aladhan.com/v1/hToG/01-09-1448").openConnection() as HttpURLConnection
            conn.apply {
                connectTimeout = 9000
                readTimeout = 12000
            }
            val payload = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
            val date = JSONObject(payload)
                .optJSONObject("data")
                ?.optJSONObject("gregorian")
                ?.optString("date")
                ?: return null
            if (date.isBlank()) return null
            val parts = date.split("-")
            if (parts.size != 3) return null
            "${parts[2]}-${parts[1]}-${parts[0]}"
        } catch (_: Exception) {
            null
        }
    }

    fun refreshTimes() {
        scope.launch {
            val fetched = withContext(Dispatchers.IO) { prayerTimes.fetchFromApi() }
            if (fetched) bump()
        }
    }

    /**
     * Fires the adhan on a matching prayer (at most once per prayer per day), otherwise
     * salawat, otherwise the first due time-slot reminder.
     */
    fun checkPrayerNotifications() {
        val anchors = loadAnchors(settings, prayerTimes.cachedTimes)
        // Minutes since midnight in the cached times' timezone, on the same scale as row and slot
        // minutes.
        val now = currentMinutesOfDay(prayerTimes.cachedTimes?.timezone)
        val adhanOn = settings.getBoolean("adhanOn")

        // Adhan: within 3 minutes of each matching prayer, at most once per day.
        if (adhanOn && !adhanPlaying) {
            for (row in buildPrayerRows(prayerTimes.cachedTimes)) {
                if (row.sunrise) continue
                val moment = row.t ?: continue
                val elapsed = now - moment.totalMinutes
                // Fires only in the first three minutes after the prayer time. With a prayer at
                // minute 300, a check at 300, 301 or 302 plays it, and 303 does not.
                if (elapsed < 0 || elapsed >= 3) continue
                val key = "${formatDate()}:${row.key}"
                if (settings.getAdhan().optLong(key, 0L) != 0L) continue
                // Storing a nonzero timestamp under the day-and-prayer key marks it played. A
                // later check in the same window, or after a restart, then skips it.
                settings.getAdhan().put(key, System.currentTimeMillis())
                settings.save()
                feedback.playAdhan()
                adhanPlaying = true
                bump()
                watchAdhan()
                // Returning here stops salawat and slot reminders from also firing on the tick
                // that starts the adhan.
                return // the adhan takes the moment; skip reminders this tick
            }
        }

        // Salawat: once per day per prayer key, quiet while the adhan is playing.
        // It is NOT gated by "adhanOn".
        if (settings.getBoolean("salawatOn")) {
            val salat = currentSalawatSlot(settings, prayerTimes.cachedTimes)
            if (salat != null) {
                val key = "${formatDate()}:${salat.first}"
                // Only the last played key is kept. A new prayer or a new day gives a different
                // key, which allows one more salawat alert.
                if (settings.getSalawat().optString("played") != key) {
                    settings.getSalawat().put("played", key)
                    settings.save()
                    // Only the sound is suppressed while the adhan plays. The in-app notification
                    // is still shown.
                    if (!adhanPlaying) feedback.play("salawat") // quiet when the adhan owns the sound
                    showNotification(
                        Notification(
                            id = "salawat",
                            title = "صلّي على النبي",
                            body = (salat.second?.let { "بعد صلاة $it" } ?: "التذكير") +
                                " · ${formatTime(salat.third)}",
                        ),
                    )
                    return
                }
            }
        }

        // Timed reminders, in slot order.
        val slots = listOf(
            Triple("morning", anchors.morning, settings.getBoolean("morningOn")),
            Triple("evening", anchors.evening, settings.getBoolean("eveningOn")),
        )
        for ((id, slotTime, on) in slots) {
            if (!on) continue
            // A set marked done cancels its reminder.
            if (settings.isDone(id)) continue // real completion cancels the reminder
            val slotAt = slotTime.totalMinutes
            if (now < slotAt) continue
            // A reminder stays due for 240 minutes after its slot. A slot at minute 360 can fire
            // up to minute 599.
            if (now - slotAt >= 240) continue // 4h window
            if (settings.getSetObject(id).optBoolean("notified", false)) continue
            // The flag is set before showing the reminder, so the same slot is not notified twice
            // while this flag stays set.
            settings.getSetObject(id).put("notified", true)
            settings.save()
            if (!adhanPlaying) feedback.play("reminder") // silent while the adhan owns the alert
            showNotification(
                Notification(
                    id = id,
                    title = "حان وقت ${dhikrTitles[id].orEmpty()}",
                    body = "التذكير ${formatTime(slotTime)}",
                ),
            )
            return
        }

    }

    fun checkUpdate() {
        prefs.getString("updateKnown", null)?.let { payload ->
            AppUpdateParser.parseUpdate(payload, versionCode)
                ?.takeIf { it.code > prefs.getInt("updateDismissed", 0) }
                ?.let {
                    updateInfo = it
                }
        }
        val last = prefs.getLong("updateCheckedAt", 0L)
        if (!AppUpdateParser.isStale(last, System.currentTimeMillis())) return
        scope.launch {
            val payload = withContext(Dispatchers.IO) { downloadVersionInfo() }
            // The check time is recorded even when the download fails. A failed fetch therefore
            // waits for the next stale period instead of retrying on every launch.
            prefs.edit().putLong("updateCheckedAt", System.currentTimeMillis()).apply()
            val info = AppUpdateParser.parseUpdate(payload, versionCode) ?: return@launch
            // Versions at or below the dismissed code stay hidden.
            if (info.code <= prefs.getInt("updateDismissed", 0)) return@launch
            prefs.edit().putString("updateKnown", payload).apply()
            updateInfo = info
        }
    }

    fun checkUpdateNow() {
        // Ignores repeat calls while a check is in flight.
        if (updateStatus == UpdateStatus.Checking) return
        updateStatus = UpdateStatus.Checking
        scope.launch {
            val payload = withContext(Dispatchers.IO) { downloadVersionInfo() }
            prefs.edit().putLong("updateCheckedAt", System.currentTimeMillis()).apply()
            if (!AppUpdateParser.looksLikeJsonObject(payload) || !AppUpdateParser.isValidJson(payload)) {
                updateStatus = UpdateStatus.Failed
                return@launch
            }
            // Unlike checkUpdate, this result is not filtered by updateDismissed, so a manual
            // check shows a dismissed version again.
            updateInfo = AppUpdateParser.parseUpdate(payload, versionCode)
            updateStatus = if (updateInfo == null) {
                UpdateStatus.UpToDate
            } else {
                prefs.edit().putString("updateKnown", payload).apply()
                UpdateStatus.Available
            }
        }
    }

    fun dismissUpdate() {
        // The dismissed code persists, so checkUpdate hides this version and any older one.
        updateInfo?.let { prefs.edit().putInt("updateDismissed", it.code).apply() }
        updateInfo = null
    }

    private fun downloadVersionInfo(): String? {
        return try {
            val conn = URL("https://updates.example/telletra-version.json").openConnection() as HttpURLConnection
            conn.connectTimeout = 6000
            conn.readTimeout = 8000
            conn.setRequestProperty("Accept", "application/json")
            try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
                .takeIf { it.trim().startsWith("{") }
        } catch (_: Exception) {
            null
        }
    }

    fun showNotification(notification: Notification) {
        this.notification = notification
        lastNotifiedAt = System.currentTimeMillis()
    }

    var updateInfo: UpdateInfo? by mutableStateOf(null)
    var updateStatus: UpdateStatus by mutableStateOf(UpdateStatus.Idle)
    var lastNotifiedAt by mutableLongStateOf(0L)
    var requestNotificationPermission: (() -> Unit)? = null

    fun bump() { refreshTick++ }

}
