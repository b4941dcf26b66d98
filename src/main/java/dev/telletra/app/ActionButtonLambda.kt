package dev.telletra.app

import y.C0_2
import y.l_2

private class ActionButtonLambda(
    private val label: String,
    private val count: Int,
    private val store: SettingsStore,
    private val pages: PageRepository,
    private val anchors: Anchors,
    private val onClick: () -> Unit,
    private val changed: Int,
) : (l_2, Int) -> Unit {
    /**
     * Re-runs SheetCard with the captured arguments; the lowest flag bit is always set.
     */
    override fun invoke(composer: l_2, flags: Int) = SheetCard(
        label, count, store, pages, anchors, onClick, composer, C0_2.a(changed or 1)
    )
}
