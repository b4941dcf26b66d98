/*
 * A no-argument action that opens the "background" section on the given AppState.
 */
package dev.telletra.app

class BackgroundAction(private val state: AppState) : () -> Unit {
    override fun invoke() {
        state.openSection("background")
    }
}
