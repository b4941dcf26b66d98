package dev.telletra.app

/**
 * The in-app banner, not an OS notification. action is what its button does: "salawat" records
 * a salawat, any other value is the reminder set to open.
 */
data class Notification(val id: String, val title: String, val body: String, val action: String = id)
