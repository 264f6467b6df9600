/*
 * Immutable value pairing a date with one whole-number water amount; equality compares both
 * fields.
 */
package ro.alrezo.weightcontrol

data class WaterEntry(val date: Long, val ml: Int)
