/*
 * Describes an available update: numeric code, name, URL and notes.
 */
package dev.telletra.app

data class UpdateInfo(
    val code: Int,
    val name: String,
    val url: String,
    val notes: String
)
