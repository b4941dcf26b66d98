/*
 * Holds a composable lambda that draws a bold title, a small gap and a lighter explanatory
 * paragraph in a padded column. Because it is a var in a singleton, any caller may replace it, and
 * every later caller that invokes it gets the replacement.
 */
package dev.telletra.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object ComposableCache {
    // Card body noting the fallback when exact alarms are not allowed.
    var cardContent: @Composable ColumnScope.() -> Unit = {
                Column(modifier = Modifier.padding(18.dp)) {
                    TelletraText("بدون المنبهات الدقيقة", 13.5f, Palette.Navy, weight = FontWeight.Bold, lineHeight = 1.5f)
                    Spacer(Modifier.height(4.dp))
                    // The body uses a smaller size, the translucent Navy55 colour and a taller
                    // line height, so it reads as secondary to the title above.
                    TelletraText(
                        "يعتمد التطبيق على منبه عادي، وقد يتأخر الأذان أو التذكير بعد إعادة تشغيل الهاتف أو في وضع توفير الطاقة. الأفضل السماح بها من الزر أعلاه.",
                        11.5f, Palette.Navy55, lineHeight = 1.7f
                    )
                }
    }
}
