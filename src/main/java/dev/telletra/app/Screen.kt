/*
 * Navigation target; the defaults give the home screen at index zero.
 */
package dev.telletra.app

data class Screen(val name: String = "home", val set: String? = null, val index: Int = 0)
