/*
 * Day, month and year kept as strings; toString labels all three.
 */
package dev.telletra.app

data class HijriDate(val day: String, val month: String, val year: String) {
  override fun toString(): String = "Hijri(day=$day, month=$month, year=$year)"
}
