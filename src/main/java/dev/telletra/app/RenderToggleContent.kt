/*
 * Wraps a switchRow call as a (Composer, Int) function object that captures two strings, a checked
 * flag and a change handler. It passes the stored flags, with bit 0 set, through
 * updateChangedFlags, which the Suppress annotation makes callable.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package dev.telletra.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class  RenderToggleContent(
    private val title: String,
    private val body: String,
    private val checked: Boolean,
    private val onChange: () -> Unit,
    private val changed1:Int
) : (Composer, Int) -> Unit{
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        switchRow(title, body, checked, onChange, composer, updateChangedFlags(changed1 or 0b1))
    }
}
