package dev.telletra.app

/** A wall-clock time of day; totalMinutes counts from midnight (0..1439). */
data class ClockTime(val hour: Int, val minute: Int) {
    val totalMinutes: Int get() = hour * 60 + minute
}
