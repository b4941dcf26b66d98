package dev.telletra.app

/**
 * Screen state; defaults to the home screen with no set selected.
 */
data class View(val name: String = "home", val set: String? = null, val i: Int = 0)
