/*
 * Adapts a stored lambda into a callable object that runs it unchanged.
 */
package dev.telletra.app

class InvokeCallback(private val callback: () -> Unit) : () -> Unit {
    override fun invoke() {
        callback()
    }
}
