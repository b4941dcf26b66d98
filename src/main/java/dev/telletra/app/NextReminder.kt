/*
 * A reminder set's name and ClockTime, with a min value and tomorrow flag.
 */
package dev.telletra.app

data class NextReminder(val set: String, val t: ClockTime, val min: Int, val tomorrow: Boolean)
