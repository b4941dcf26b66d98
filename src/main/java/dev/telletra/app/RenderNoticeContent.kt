/*
 * Wraps a showNotice call as a (Composer, Int) function object that captures the enabled flag,
 * three strings and a click handler. It passes the stored flags, with bit 0 set, through
 * updateChangedFlags, a Compose internal reachable because of the Suppress annotation.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package dev.telletra.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class  RenderNoticeContent(
    private val enabled: Boolean,
    private val title: String,
    private val body: String,
    private val label: String,
    private val onClick: () -> Unit,
    private val changed1:Int
) : (Composer, Int) -> Unit{
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        showNotice(
            enabled, title, body, label,
            onClick, composer, updateChangedFlags(changed1 or 0b1)
        )
    }
}
