package dev.telletra.app

import androidx.compose.ui.graphics.Color

object Palette {
    val Cream = Color(0xFFF7F3EA); val Ivory = Color(0xFFFDFBF6)
    val Mist = Color(0xFFDCEAF5); val Sand = Color(0xFF8EADCA); val Moss = Color(0xFF334B64)
    /**
     * Pearl and Moss match Notif.GOLD and Notif.NAVY.
     */
    val Pearl = Color(0xFFD8BA83); val Linen = Color(0xFFAE8C52)
    /**
     * From Teal on, most colours are Moss at decreasing alpha. For example, 0xB8 is 184 of 255,
     * about 72% opacity.
     */
    val Teal = Color(0xB8334B64); val Forest = Color(0x99334B64)
    val Sage = Color(0x8C334B64); val Amber = Color(0x73334B64)
    val Bronze = Color(0x61334B64); val Slate = Color(0x17334B64)
    val Ink = Color(0x0F334B64); val White = Color(0xFFFFFDF8)
    val Charcoal = Color(0x0B334B64); val Snow = Color(0xFFFBF7EE)
    /** The dark banner and adhan bar: Moss ground, Snow text, Pearl buttons. */
    val background = Moss; val textColor = Snow; val accent = Pearl
}
