package dev.telletra.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf

// Reads and clicks the Compose semantics tree of a started activity.

private fun View.composeRoot(): ViewRootForTest? =
    this as? ViewRootForTest ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).composeRoot() } }

private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

private fun Activity.nodes() = idle(50).let { window.decorView }.composeRoot()!!.semanticsOwner.unmergedRootSemanticsNode.all()

private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

fun Activity.texts(): List<String> = nodes().mapNotNull { it.text() }

/** Clicks the nearest clickable node at or above the text [text], or else the first that contains it. */
fun Activity.click(text: String) {
    val all = nodes()
    var node: SemanticsNode? = all.firstOrNull { it.text() == text } ?: all.firstOrNull { it.text()?.contains(text) == true } ?: error("no \"$text\" in ${all.mapNotNull { it.text() }}")
    while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/**
 * Runs the main looper, letting [ms] of its clock pass. State written outside composition is sent
 * on first: Compose's own sender runs on the first test's looper queue, which later tests clear.
 */
fun idle(ms: Long = 0) {
    Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

/** Runs the main looper until [done] holds, while background work (the network) goes on. */
fun waitFor(seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
        idle(50)
    }
}
