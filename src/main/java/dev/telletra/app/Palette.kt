package dev.telletra.app

import androidx.compose.ui.graphics.Color

object Palette {
    val Cream = Color(0xFFF7F3EA); val Ivory = Color(0xFFFDFBF6)
    val Mist = Color(0xFFDCEAF5); val Sky = Color(0xFF8EADCA); val Navy = Color(0xFF334B64)
    /**
     * Gold and Navy match Notif.GOLD and Notif.NAVY.
     */
    val Gold = Color(0xFFD8BA83); val DarkGold = Color(0xFFAE8C52)
    /**
     * From Navy72 on, most colours are Navy at decreasing alpha, named by their opacity in
     * percent. For example, 0xB8 is 184 of 255, about 72% opacity.
     */
    val Navy72 = Color(0xB8334B64); val Navy60 = Color(0x99334B64)
    val Navy55 = Color(0x8C334B64); val Navy45 = Color(0x73334B64)
    val Navy38 = Color(0x61334B64); val Navy9 = Color(0x17334B64)
    val Navy6 = Color(0x0F334B64); val White = Color(0xFFFFFDF8)
    val Navy4 = Color(0x0B334B64); val Snow = Color(0xFFFBF7EE)
    /** The dark banner and adhan bar: Navy ground, Snow text, Gold buttons. */
    val background = Navy; val textColor = Snow; val accent = Gold
}
