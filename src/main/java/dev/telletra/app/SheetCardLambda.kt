/*
 * Holds every argument of one SheetCard call and replays that call when invoked as a (Composer,
 * Int) function, passing updateChangedFlags(changed or 1) as the flags and not using the flags
 * given to invoke.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package dev.telletra.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

private class SheetCardLambda(
    private val label: String,
    private val count: Int,
    private val store: StateStore,
    private val azkar: AzkarRepository,
    private val anchors: Anchors,
    private val onClick: () -> Unit,
    private val changed: Int,
) : (Composer, Int) -> Unit {
    /**
     * Re-runs SheetCard with the captured arguments; the lowest flag bit is always set.
     */
    override fun invoke(composer: Composer, flags: Int) = SheetCard(
        label, count, store, azkar, anchors, onClick, composer, updateChangedFlags(changed or 1)
    )
}
