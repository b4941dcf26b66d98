/*
 * Builds the app's root Compose layout: a right-to-left column with a notification banner, an
 * adhan bar and the current screen chosen by name, plus a bottom tab bar that is hidden on the
 * reader and done screens. TelletraRoot starts coroutines that update app.now every second, reload
 * prayer times when the date string changes, check prayer notifications every 45 seconds and clear
 * a banner after 6 seconds. The banner and adhan slots read AppState and draw nothing when there
 * is no notification or no adhan playing. currentSalawatSlot turns the current minute of the day
 * into a salawat slot.
 */
package dev.telletra.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Shows app.notification as a card with a title, a faded body, an action button and a close
 * button.
 */
@Composable
fun BannerSlot(app: AppState) {
    // With no notification the composable returns before emitting anything, so the slot takes no
    // vertical space.
    val notification = app.notification ?: return
    Box(modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 10.dp, end = 14.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Palette.background)
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the text all width left over after the two buttons, so the buttons
            // keep their size at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                TelletraText(notification.title, 13f, Palette.textColor, FontWeight.Bold, 1.5f)
                Spacer(Modifier.height(2.dp))
                TelletraText(
                    notification.body,
                    11f,
                    Palette.textColor.copy(alpha = 0.72f),
                    lineHeight = 1.5f,
                )
            }
            Box(
                modifier = Modifier.clip(CircleShape)
                    .pressable(0.95f) {
                        // Both branches clear the banner before leaving. A "salawat" action records
                        // a salawat, and any other action, a reminder id, opens that set in the reader.
                        if (notification.action == "salawat") {
                            app.notification = null
                            app.recordSalawat()
                        } else {
                            app.notification = null
                            app.openReaderSet(notification.action)
                        }
                    }
                    .padding(horizontal = 6.dp, vertical = 6.dp),
            ) {
                // The label uses the same test as the click handler above, so the word shown
                // always matches the action taken.
                TelletraText(
                    if (notification.action == "salawat") "صلِّ" else "افتح",
                    12f,
                    Palette.accent,
                    FontWeight.Bold,
                    1.5f,
                )
            }
            // The close button goes through app.clearNotification, unlike the action button, which
            // sets the field to null directly.
            Box(
                modifier = Modifier.clip(CircleShape)
                    .pressable(0.95f) { app.clearNotification() }
                    .padding(6.dp),
            ) {
                TelletraText("✕", 12f, Palette.accent, FontWeight.Bold, 1.5f)
            }
        }
    }
}

/**
 * Shows a bar only while app.adhanPlaying is true; its stop button calls app.stopAdhan.
 */
@Composable
fun AdhanSlot(app: AppState) {
    if (!app.adhanPlaying) return
    Box(modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 10.dp, end = 14.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Palette.background)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(Palette.accent))
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                TelletraText("الأذان", 13f, Palette.textColor, FontWeight.Bold, 1.4f)
                TelletraText(
                    "وقت الصلاة",
                    11f,
                    Palette.textColor.copy(alpha = 0.72f),
                    lineHeight = 1.4f,
                )
            }
            Box(
                modifier = Modifier.clip(CircleShape)
                    .background(Color(0x29FBF7EE))
                    .pressable(0.95f) { app.stopAdhan() }
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            ) {
                TelletraText("إيقاف", 12f, Palette.textColor, FontWeight.Bold, 1.4f)
            }
        }
    }
}

// The latest prayer that began within the last 240 minutes, or the current
// interval slot when salawatMode is not "prayers".
fun currentSalawatSlot(store: StateStore, prayers: PrayerTimes?): Triple<String, String?, ClockTime>? {
    // Minutes since midnight, in the prayer timezone when prayer times are known.
    val nowMin = currentMinutesOfDay(prayers?.timezone)
    // A missing "salawatMode" key counts as "prayers".
    if (store.getString("salawatMode", "prayers") == "prayers") {
        val labels = listOf("fajr" to "الفجر", "dhuhr" to "الظهر", "asr" to "العصر", "maghrib" to "المغرب", "isha" to "العشاء")
        var best: Triple<String, String?, ClockTime>? = null
        for ((id, label) in labels) {
            val pt = when (id) {
                "fajr" -> prayers?.fajr
                "dhuhr" -> prayers?.dhuhr
                "asr" -> prayers?.asr
                "maghrib" -> prayers?.maghrib
                else -> prayers?.isha
            }
            val t = parseTime(pt)
            // A prayer counts only if it has started and began at most 240 minutes ago, e.g. asr
            // 930 and now 1005 gives 75, which is kept, while maghrib 1090 is still ahead and is
            // skipped. The subtraction does not wrap at midnight, so at 00:30 the previous night's
            // isha never qualifies.
            if (t != null && t.totalMinutes <= nowMin && nowMin - t.totalMinutes <= 240) {
                // The strict greater-than keeps the latest start, and on equal times the prayer
                // listed first stays.
                if (best == null || t.totalMinutes > best.third.totalMinutes) best = Triple(id, label, t)
            }
        }
        // Null when no prayer qualifies, which includes the case of null prayers, since every time
        // then parses from null.
        return best
    }
    val interval = salawatIntervalMinutes(store)
    // Rounds down to the start of the current interval, e.g. interval 120 and nowMin 845 give 840,
    // id "m840" and ClockTime(14, 0).
    val slot = (nowMin / interval) * interval
    return Triple("m$slot", null, ClockTime(slot / 60, slot % 60))
}

// Minutes between salawat reminders in the "every" mode.
fun salawatIntervalMinutes(store: StateStore): Int = store.getInt("salawatEvery", 120)

// The tab highlighted in the tab bar for a given screen name.
fun tabForScreen(name: String): String = when (name) {
    "adhkar" -> "adhkar"
    "background", "settings" -> "settings"
    "progress" -> "progress"
    else -> "home"
}

/**
 * Root composable; with autoRefresh false it sets app.now once, from initialMinutes or the clock,
 * and skips startup, every polling loop and the banner timeout.
 */
@Composable
fun TelletraRoot(app: AppState, autoRefresh: Boolean = true, initialMinutes: Int? = null) {
    LaunchedEffect(Unit) {
        if (!autoRefresh) {
            app.now = initialMinutes ?: currentMinutesOfDay(app.prayerTimes.cachedTimes?.timezone)
            return@LaunchedEffect
        }
        // Startup runs before the first notification check, inside the same coroutine, so the
        // check sees its results.
        app.startup()
        app.checkPrayerNotifications()
        // The date is compared as a formatted string; a change in that string marks a new day.
        var last = formatDate()
        while (true) {
            val tz = app.prayerTimes.cachedTimes?.timezone
            app.now = currentMinutesOfDay(tz)
            val cur = formatDate()
            // Polled every second. When the date changes, today's times are reloaded from the
            // cache and fetched again for the new day.
            if (cur != last) { last = cur; app.prayerTimes.refresh(); app.bump(); app.refreshTimes() }
            delay(1000)
        }
    }
    // The first check here comes only after 45 seconds, because the effect above already checks
    // once at launch.
    LaunchedEffect(Unit) {
        if (!autoRefresh) return@LaunchedEffect
        while (true) {
            delay(45_000)
            app.checkPrayerNotifications()
        }
    }
    // Keyed on the notification, so each new banner cancels the previous timer and starts a fresh
    // 6-second one.
    LaunchedEffect(app.notification) {
        if (!autoRefresh) return@LaunchedEffect
        val n = app.notification ?: return@LaunchedEffect
        delay(6000)
        // The identity check leaves alone a different notification that replaced this one during
        // the wait.
        if (app.notification === n) app.notification = null
    }
    val density = LocalDensity.current
    // Forces right-to-left layout and a font scale of 1, so the system font-size setting does not
    // resize text, while screen pixel density is kept.
    CompositionLocalProvider(
        LocalLayoutDirection provides LayoutDirection.Rtl,
        LocalDensity provides Density(density = density.density, fontScale = 1f),
    ) {
        ScreenBg {
            Box(modifier = Modifier.fillMaxSize()) {
                Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
                    BannerSlot(app)
                    AdhanSlot(app)
                    Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                        // Caps content at 468dp and centres it, so on wide screens the layout
                        // keeps phone width.
                        Box(
                            modifier = Modifier.widthIn(max = 468.dp).fillMaxSize().align(Alignment.TopCenter),
                        ) {
                            val screen = app.currentScreen
                            // state read only; the value is not used
                            app.refreshTick
                            // Any screen name not listed, including unknown ones, shows
                            // HomeScreen.
                            when (screen.name) {
                                "adhkar" -> AdhkarScreen(app)
                                "background" -> BackgroundScreen(app)
                                "progress" -> ProgressScreen(app)
                                "reader" -> ReaderScreen(app)
                                "done" -> DoneScreen(app)
                                "settings" -> SettingsScreen(app)
                                else -> HomeScreen(app)
                            }
                        }
                    }
                }
                // The tab bar sits outside the Column, aligned to the bottom of the Box, so it
                // overlays the screen content.
                if (app.currentScreen.name != "reader" && app.currentScreen.name != "done") {
                    Box(
                        modifier = Modifier.align(Alignment.BottomCenter)
                            .widthIn(max = 468.dp)
                            .fillMaxWidth()
                            .navigationBarsPadding(),
                    ) {
                        // The screen name is mapped to a tab for highlighting, and a tab tap
                        // passes that tab's name to app.openSection.
                        TabBar(tabForScreen(app.currentScreen.name)) { name -> app.openSection(name) }
                    }
                }
            }
        }
    }
}
