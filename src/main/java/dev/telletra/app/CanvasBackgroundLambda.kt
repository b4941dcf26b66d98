package dev.telletra.app

import O.l_2
import P.s0_2
import R.f_2

private object CanvasBackgroundLambda : (f_2) -> Unit {
    override fun invoke(drawScope: f_2) {
        // All geometry scales with drawScope.b(), so the glow follows canvas size; the gradient
        // stops sit at 0 and 0.62.
        drawGlow(
            drawScope,
            l_2.i(drawScope.b()) * 0.5f,
            l_2.g(drawScope.b()) * -0.12f,
            l_2.i(drawScope.b()) * 1.3f,
            l_2.g(drawScope.b()) * 0.55f,
            arrayOf(0.0f to s0_2.c(4294702826L), 0.62f to s0_2.b(16512746)),
            drawScope.b(),
        )
    }

}
