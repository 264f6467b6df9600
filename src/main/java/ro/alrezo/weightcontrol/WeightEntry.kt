/*
 * Immutable value pairing a date with one weight reading stored as a Double.
 */
package ro.alrezo.weightcontrol

data class WeightEntry(val date: Long, val weight: Double)
