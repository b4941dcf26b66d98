package dev.telletra.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale

private object CanvasBackgroundLambda : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // All geometry scales with drawScope.size, so the glow follows canvas size; the gradient
        // stops sit at 0 and 0.62.
        drawGlow(
            drawScope,
            drawScope.size.width * 0.5f,
            drawScope.size.height * -0.12f,
            drawScope.size.width * 1.3f,
            drawScope.size.height * 0.55f,
            arrayOf(0.0f to Color(0xFFFBF6EA), 0.62f to Color(0x00FBF6EA)),
            drawScope.size,
        )
    }

}

// An elliptical radial glow centred at (cx, cy) with radii rx and ry, clipped to size.
fun drawGlow(drawScope: DrawScope, cx: Float, cy: Float, rx: Float, ry: Float, stops: Array<Pair<Float, Color>>, size: Size) {
    drawScope.clipRect(0f, 0f, size.width, size.height) {
        scale(1f, ry / rx, Offset(cx, cy)) {
            drawCircle(Brush.radialGradient(*stops, center = Offset(cx, cy), radius = rx), rx, Offset(cx, cy))
        }
    }
}

// The page behind every screen: Cream with the glow at its top.
@Composable
fun ScreenBg(content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.fillMaxSize().background(Palette.Cream)) {
        Canvas(Modifier.fillMaxSize(), onDraw = CanvasBackgroundLambda)
        content()
    }
}
