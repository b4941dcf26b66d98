/*
 * A value holder for two counts, a flag and a position.
 */
package dev.telletra.app

data class SetStatus(
    val total: Int,
    val done: Int,
    val doneSet: Boolean,
    val pos: Int,
)
