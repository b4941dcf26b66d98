/*
 * A named link with its handle, URL, icon vector and enabled flag.
 */
package dev.telletra.app

import androidx.compose.ui.graphics.vector.ImageVector

class SocialLink(val name: String, val handle: String, val url: String, val icon: ImageVector, val enabled: Boolean) {
}
