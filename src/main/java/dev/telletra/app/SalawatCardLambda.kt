/*
 * Packages a SalawatCard call and its arguments as a (Composer, Int) function object that can be
 * invoked later with a composer.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package dev.telletra.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

private class SalawatCardLambda(
    private val store: StateStore,
    private val flag: Boolean,
    private val label: String,
    private val text: String,
    private val count: Int,
    private val onClick: () -> Unit,
    private val changed: Int,
) : (Composer, Int) -> Unit {
    /**
     * Ignores the incoming flags and passes the captured changed value, lowest bit set, through
     * updateChangedFlags.
     */
    override fun invoke(composer: Composer, flags: Int) = SalawatCard(
        store, flag, label, text, count, onClick, composer, updateChangedFlags(changed or 1)
    )
}
