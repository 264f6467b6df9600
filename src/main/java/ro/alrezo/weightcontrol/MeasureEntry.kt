/*
 * Immutable value holding one date plus five body measurements; hips, chest and thigh default to
 * 0.0 when omitted.
 */
package ro.alrezo.weightcontrol

data class MeasureEntry(val date: Long, val waistCm: Double, val abdomenCm: Double, val hipsCm: Double = 0.0, val chestCm: Double = 0.0, val thighCm: Double = 0.0)
