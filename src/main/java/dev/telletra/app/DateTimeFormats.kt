/*
 * Formats dates, clock times and counts for display and reads the current time of day in a zone.
 * Times and counts come out in the arabicDigits characters, while formatDate and formatYearMonth
 * keep ASCII digits. Raw time strings go through parseTime, so an unreadable time becomes "—", a
 * null row time or a fixed default. The zone readers use Africa/Cairo for a null zone and the
 * device zone for an ID that fails to parse.
 */
package dev.telletra.app

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Only the digits change, so -42 gives "-" followed by the digits for 4 and 2.
 */
fun toArabicNumerals(n: Int): String = toArabicDigits(n.toString())

fun toArabicDigits(s: String): String {
  val sb = StringBuilder(s.length)
  for (ch in s) {
    sb.append(
      if (ch.code in 0x30..0x39) {
        arabicDigits[ch.code - 0x30]
      } else {
        ch
      }
    )
  }
  return sb.toString()
}

fun formatDate(date: LocalDate = LocalDate.now(ZoneId.of("Africa/Cairo"))): String {
  val y = date.year.toString()
  val m = twoDigits(date.monthValue)
  val d = twoDigits(date.dayOfMonth)
  return "$y-$m-$d"
}

fun formatTime(m: ClockTime?): String {
  if (m == null) return "—"
  // Hours 0 and 12 both show as 12, and 15 shows as 3; 13:05 gives the digits for 1:05 with the
  // second suffix, since 13 is not below 12.
  val h = if (m.hour % 12 == 0) 12 else m.hour % 12
  val mm = toArabicDigits(twoDigits(m.minute))
  val suf = if (m.hour < 12) "ص" else "م"
  return "${toArabicNumerals(h)}:$mm $suf"
}

fun formatTimeString(t: String?): String {
  val p = parseTime(t)
  return if (p == null) "—" else formatTime(p)
}

fun parseTime(t: String?): ClockTime? {
  if (t.isNullOrBlank()) return null
  val re = Regex("^(\\d{1,2}):(\\d{2})")
  // Trimming lets leading spaces pass the ^ anchor; text after the two minute digits is ignored,
  // and the numbers are not range-checked here.
  val m = re.find(t.trim()) ?: return null
  return ClockTime(m.groupValues[1].toInt(), m.groupValues[2].toInt())
}

fun formatYearMonth(date: LocalDate = LocalDate.now(ZoneId.of("Africa/Cairo"))): String {
  val y = date.year.toString()
  val m = twoDigits(date.monthValue)
  return "$y-$m"
}

fun addMinutes(t: ClockTime, mins: Int): ClockTime {
  val total = t.hour * 60 + t.minute + mins
  // Wraps into 0..1439 even for negative totals: 00:10 minus 30 gives -20, then -20 % 1440 = -20,
  // plus 1440 is 1420, which is 23:40.
  val norm = ((total % 1440) + 1440) % 1440
  return ClockTime(norm / 60, norm % 60)
}

fun currentMinutesOfDay(tz: String?): Int {
  val zone = try {
    ZoneId.of(tz ?: "Africa/Cairo")
  } catch (e: Exception) {
    ZoneId.systemDefault()
  }
  val now = ZonedDateTime.now(zone)
  return now.hour * 60 + now.minute
}

// Today's index in weekdayName's Monday-first week, 0..6.
fun currentDateIndex(tz: String?): Int {
  val zone = try {
    ZoneId.of(tz ?: "Africa/Cairo")
  } catch (e: Exception) {
    ZoneId.systemDefault()
  }
  return LocalDate.now(zone).dayOfWeek.value - 1
}

fun currentSecondsOfDay(tz: String?): Int {
  val zone = try {
    ZoneId.of(tz ?: "Africa/Cairo")
  } catch (e: Exception) {
    ZoneId.systemDefault()
  }
  val now = ZonedDateTime.now(zone)
  return now.hour * 3600 + now.minute * 60 + now.second
}

/**
 * Pads only one-digit non-negative values: 7 gives "07", but -5 stays "-5".
 */
fun twoDigits(n: Int): String = if (n < 10) "0$n" else n.toString()

fun formatPair(a: Int, b: Int): String =
  "${toArabicNumerals(a)}/${toArabicNumerals(b)}"

fun weekdayName(date: LocalDate = LocalDate.now(ZoneId.of("Africa/Cairo"))): String {
  val names = arrayOf(
    "الاثنين",
    "الثلاثاء",
    "الأربعاء",
    "الخميس",
    "الجمعة",
    "السبت",
    "الأحد",
  )
  // Names are listed Monday first to match dayOfWeek.value - 1, which runs 0..6.
  val idx = date.dayOfWeek.value - 1
  return names[idx]
}

fun weekdayShortName(date: LocalDate): String {
  val names = arrayOf(
    "اثن",
    "ثلا",
    "أرب",
    "خمي",
    "جمع",
    "سبت",
    "أحد",
  )
  val idx = date.dayOfWeek.value - 1
  return names[idx]
}

// The day's six rows in order, sunrise among them; a missing or unreadable time stays null.
fun buildPrayerRows(times: PrayerTimes?): List<Prayer> = listOf(
  Prayer("fajr", "الفجر", parseTime(times?.fajr), false),
  Prayer("sunrise", "الشروق", parseTime(times?.sunrise), true),
  Prayer("dhuhr", "الظهر", parseTime(times?.dhuhr), false),
  Prayer("asr", "العصر", parseTime(times?.asr), false),
  Prayer("maghrib", "المغرب", parseTime(times?.maghrib), false),
  Prayer("isha", "العشاء", parseTime(times?.isha), false),
)

// The morning and evening reminders follow fajr and asr by the offsets in minutes the settings
// hold; until times are known, 05:00 and 15:30 stand in.
fun loadAnchors(store: StateStore, times: PrayerTimes?): Anchors {
  val fajr = parseTime(times?.fajr) ?: ClockTime(5, 0)
  val asr = parseTime(times?.asr) ?: ClockTime(15, 30)
  // addMinutes wraps past midnight, so a large offset added to a late asr lands early the next
  // day.
  return Anchors(fajr, asr, addMinutes(fajr, store.getInt("mOffset")), addMinutes(asr, store.getInt("eOffset")))
}

/**
 * The three maps share the keys "morning" and "evening"; any other key returns null.
 */
val dhikrTitles: Map<String, String> = mapOf("morning" to "أذكار الصباح", "evening" to "أذكار المساء")

val dhikrRanges: Map<String, String> = mapOf("morning" to "من الفجر إلى الشروق", "evening" to "من العصر إلى المغرب")

val dhikrLabels: Map<String, String> = mapOf("morning" to "الفجر", "evening" to "العصر")

// The app's font family, one bundled font per weight.
val telletraFont: FontFamily = FontFamily(
  Font(R.font.light, FontWeight.Light),
  Font(R.font.regular, FontWeight.Normal),
  Font(R.font.medium, FontWeight.Medium),
  Font(R.font.semibold, FontWeight.SemiBold),
  Font(R.font.bold, FontWeight.Bold),
)

val arabicDigits = charArrayOf('٠', '١', '٢', '٣', '٤', '٥', '٦', '٧', '٨', '٩')
