/*
 * Immutable value pairing a date and a text label with a photo URI kept as a plain string.
 */
package ro.alrezo.weightcontrol

data class PhotoEntry(val date: Long, val label: String, val uri: String)
