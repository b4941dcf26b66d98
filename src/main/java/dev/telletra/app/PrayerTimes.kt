/*
 * A value holder for six optional time strings, a timezone ID defaulting to Africa/Cairo, and an
 * optional Hijri date.
 */
package dev.telletra.app

data class PrayerTimes(
    val fajr: String? = null,
    val sunrise: String? = null,
    val dhuhr: String? = null,
    val asr: String? = null,
    val maghrib: String? = null,
    val isha: String? = null,
    val timezone: String = "Africa/Cairo",
    val hijri: HijriDate? = null,
)
