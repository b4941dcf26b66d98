package dev.telletra.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): hosts the app as Android would, lets startup's loads finish and prints what
 * the home screen shows. Not a test; surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        repeat(40) { Thread.sleep(100); idle(100) }
        println("── home screen ──")
        controller.get().texts().forEach(::println)
        controller.pause().stop().destroy()
    }
}
