package dev.telletra.app

/** Anchor clock times for fajr, asr, morning and evening. */
data class Anchors(val fajr: ClockTime, val asr: ClockTime, val morning: ClockTime, val evening: ClockTime)
