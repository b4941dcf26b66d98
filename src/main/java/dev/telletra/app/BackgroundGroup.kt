/*
 * A named group holding a how string and a list of string pairs.
 */
package dev.telletra.app

class BackgroundGroup(val name: String, val how: String, val components: List<Pair<String, String>>) {
}
