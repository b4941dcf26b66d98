/*
 * Wraps a BigRow call as a (Composer, Int) function object with four captured strings. It passes
 * the stored flags, with bit 0 set, through updateChangedFlags, a Compose internal reachable
 * because of the Suppress annotation.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package dev.telletra.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class  RenderContent(
    private val title: String,
    private val value: String,
    private val subtitle: String,
    private val note: String,
    private val changed1:Int
) : (Composer, Int) -> Unit{
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        BigRow(title, value, subtitle, note, composer, updateChangedFlags(changed1 or 0b1))
    }
}
