package dev.telletra.app

import java.time.ZonedDateTime

// Earliest slot five minutes before a known prayer that still lies later than
// now plus the given lead.
fun nextPreAlert(
  now: ZonedDateTime,
  prayers: List<Pair<String, ZonedDateTime>>,
  leadSeconds: Long = PRE_ALERT_MIN_LEAD_SECONDS
): PreSlot? {
  var best: PreSlot? = null
  for ((name, at) in prayers) {
    // Names that toPrayerKey does not know are skipped.
    val key = toPrayerKey(name) ?: continue
    val pre = at.minusMinutes(5)
    // Must fall strictly after now plus the lead. For example, with a 12:00 prayer, now 11:54:30
    // and a 45 s lead, 11:55 is not after 11:55:15, so it is skipped.
    if (!pre.isAfter(now.plusSeconds(leadSeconds))) continue
    // Strict isBefore means the first of two equal slots is kept.
    if (best == null || pre.isBefore(best.at)) best = PreSlot(key, name, pre)
  }
  return best
}

// Due only when all three flags are set and now lies inside the show window.
fun isAlertDue(enabled: Boolean, quiet: Boolean, dueFlag: Boolean, nowMillis: Long, fireAtMillis: Long): Boolean =
  enabled && quiet && dueFlag && isWindowOpen(nowMillis, fireAtMillis)

// Minimum lead for scheduling eligibility, in seconds.
const val PRE_ALERT_MIN_LEAD_SECONDS: Long = 45L

// 5.5 min in ms: how long before the fire time the alert may still be shown.
const val PRE_ALERT_SHOW_WINDOW_MILLIS: Long = 330000L

fun isWindowOpen(nowMillis: Long, fireAtMillis: Long): Boolean {
  // A non-positive fire time counts as unset.
  if (fireAtMillis <= 0) return false
  // The window is half-open. With a fire time of 1,000,000 ms, it is open from 670,000 up to
  // 999,999.
  return nowMillis >= fireAtMillis - PRE_ALERT_SHOW_WINDOW_MILLIS && nowMillis < fireAtMillis
}

fun toPrayerKey(name: String): String? = when (name) {
  "الفجر" -> "fajr"
  "الظهر" -> "dhuhr"
  "العصر" -> "asr"
  "المغرب" -> "maghrib"
  "العشاء" -> "isha"
  else -> null
}
