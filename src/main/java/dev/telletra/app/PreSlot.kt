/*
 * The slot nextPreAlert picks: prayer key, given name and zoned time.
 */
package dev.telletra.app

import java.time.ZonedDateTime

data class PreSlot(val key: String, val name: String, val at: ZonedDateTime)
