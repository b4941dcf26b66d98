package dev.telletra.app

import y.C0_2
import y.l_2

private class SectionContentLambda(
    private val store: SettingsStore,
    private val flag: Boolean,
    private val label: String,
    private val text: String,
    private val count: Int,
    private val onClick: () -> Unit,
    private val changed: Int,
) : (l_2, Int) -> Unit {
    /**
     * Re-runs SalawatCard with the captured arguments; the lowest flag bit is always set.
     */
    override fun invoke(composer: l_2, flags: Int) = SalawatCard(
        store, flag, label, text, count, onClick, composer, C0_2.a(changed or 1)
    )
}
