/*
 * Builds the app's outline icons as Compose ImageVectors from SVG path strings drawn on a 24-unit
 * grid. Each Icons function passes its path list, a stroke width and the caller's color and size
 * to lineIcon, which strokes each path with round ends. circlePath supplies circles as path text,
 * so circles mix freely with hand-written paths. Every call builds a new vector, and its color and
 * size stay fixed in the result.
 */
package dev.telletra.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Most icons use lineIcon's 1.7 stroke, but Check is drawn at 2 and the contact icons at 1.5.
 * Check and Add have no default size, so callers must pass one.
 */
object Icons {
  fun ChevronRight(color: Color, size: Dp = 19.dp): ImageVector =
    lineIcon(arrayOf("M9,6l6,6l-6,6"), strokeWidth = 1.6f, color = color, size = size)

  fun Check(color: Color, size: Dp): ImageVector =
    lineIcon(arrayOf("M5,12.5l4.5,4.5L19,7"), strokeWidth = 2f, color = color, size = size)

  fun Group(color: Color, size: Dp = 18.dp): ImageVector =
    lineIcon(
      arrayOf(
        circlePath(7f, 6f, 1.9f),
        circlePath(7f, 18f, 1.9f),
        circlePath(17f, 9.4f, 1.9f),
        "M7,8v8",
        "M17,11.3c0,3.2-3.4,3.2-7,4.6",
      ),
      strokeWidth = 1.5f, color = color, size = size
    )

  fun Mail(color: Color, size: Dp = 18.dp): ImageVector =
    lineIcon(
      arrayOf(
        "M4.4,5.6h15.2a1.2,1.2 0 0,1 1.2,1.2v10.4a1.2,1.2 0 0,1 -1.2,1.2H4.4a1.2,1.2 0 0,1 -1.2,-1.2V6.8a1.2,1.2 0 0,1 1.2,-1.2z",
        "M3.4,7.2L12,13.2l8.6,-6",
      ),
      strokeWidth = 1.5f, color = color, size = size
    )

  fun Instagram(color: Color, size: Dp = 18.dp): ImageVector =
    lineIcon(
      arrayOf(
        "M7.2,3.6h9.6a3.6,3.6 0 0,1 3.6,3.6v9.6a3.6,3.6 0 0,1 -3.6,3.6H7.2a3.6,3.6 0 0,1 -3.6,-3.6V7.2a3.6,3.6 0 0,1 3.6,-3.6z",
        circlePath(12f, 12f, 4.1f),
        circlePath(17.1f, 6.9f, 0.8f),
      ),
      strokeWidth = 1.5f, color = color, size = size
    )

  /**
   * A single path made of two arcs; no stroke width is passed, so the 1.7 default applies.
   */
  fun Moon(color: Color, size: Dp = 22.dp): ImageVector =
    lineIcon(arrayOf("M20,14.5A8.2,8.2 0 0,1 9.5,4 8.5,8.5 0 1,0 20,14.5z"), color = color, size = size)

  fun Add(color: Color, size: Dp): ImageVector =
    lineIcon(arrayOf("M12,6.5v11M6.5,12h11"), strokeWidth = 1.7f, color = color, size = size)

  fun Sun(color: Color, size: Dp = 22.dp): ImageVector =
    lineIcon(
      arrayOf(
        circlePath(12f, 12f, 4.2f),
        "M12,3v2M12,19v2M3,12h2M19,12h2M5.6,5.6l1.4,1.4M17,17l1.4,1.4M18.4,5.6L17,7M7,17l-1.4,1.4",
      ),
      color = color, size = size
    )

  fun Book(color: Color, size: Dp = 21.dp): ImageVector =
    lineIcon(
      arrayOf(
        "M5,4.5h9.5a2,2 0 0,1 2,2V20H7a2,2 0 0,1 -2,-2z",
        "M5,17.5h11.5",
        "M9,8.5h4.5M9,12h3",
      ),
      color = color, size = size
    )

  fun Home(color: Color, size: Dp = 21.dp): ImageVector =
    lineIcon(arrayOf("M4,10.5L12,4l8,6.5V19a1,1 0 0,1 -1,1h-4v-5H9v5H5a1,1 0 0,1 -1,-1z"), color = color, size = size)

  fun BarChart(color: Color, size: Dp = 21.dp): ImageVector =
    lineIcon(arrayOf("M5,19V11M12,19V5M19,19v-6"), color = color, size = size)

  fun Sliders(color: Color, size: Dp = 21.dp): ImageVector =
    lineIcon(
      arrayOf(
        "M4,8h9M17,8h3M4,16h3M11,16h9",
        circlePath(15f, 8f, 2f),
        circlePath(9f, 16f, 2f),
      ),
      color = color, size = size
    )

  fun Chat(color: Color, size: Dp = 18.dp): ImageVector =
    lineIcon(
      arrayOf(
        "M12,3.6a8.4,8.4 0 0,1 0,16.8a8.4,8.4 0 0,1 -4.1,-1.1L4,20.2l0.9,-3.8A8.4,8.4 0 0,1 12,3.6z",
        "M9.1,9.3c0,2.9 2.4,5.3 5.3,5.3",
      ),
      strokeWidth = 1.5f, color = color, size = size
    )
}

// Outline icon on a 24-unit grid, one stroked path per SVG path string.
fun lineIcon(paths: Array<String>, strokeWidth: Float = 1.7f, color: Color, size: Dp): ImageVector {
  // The viewport stays 24 by 24 whatever the size, so path coordinates scale to the requested
  // size: at 19.dp, a 24-unit line draws 19.dp long.
  val b = ImageVector.Builder(defaultWidth = size, defaultHeight = size, viewportWidth = 24f, viewportHeight = 24f)
  for (d in paths) {
    // Each string becomes its own stroked path with round caps and joins. No fill is given, so
    // closed shapes such as Mail's outline stay hollow.
    b.addPath(
      addPathNodes(d), stroke = SolidColor(color), strokeLineWidth = strokeWidth,
      strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
    )
  }
  return b.build()
}

// A circle as two SVG arcs.
fun circlePath(cx: Float, cy: Float, r: Float): String =
  "M${cx - r},${cy}a$r,$r 0 1,0 ${2 * r},0a$r,$r 0 1,0 ${-2 * r},0"
