/*
 * A text with its count and an optional reference and note.
 */
package dev.telletra.app

data class Dhikr(val text: String, val count: Int, val ref: String?, val note: String?)
