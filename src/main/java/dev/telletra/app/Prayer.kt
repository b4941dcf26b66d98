/*
 * One buildPrayerRows row: key, name, parsed time or null, sunrise flag.
 */
package dev.telletra.app

data class Prayer(val key: String, val name: String, val t: ClockTime?, val sunrise: Boolean)
