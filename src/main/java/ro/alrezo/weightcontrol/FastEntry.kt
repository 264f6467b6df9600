/*
 * Holds one fast record: its date, length in hours and completion.
 */
package ro.alrezo.weightcontrol

data class FastEntry(val date: Long, val hours: Int, val completed: Boolean)
