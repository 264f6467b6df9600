/*
 * Orders weight entries by date, earliest first, through compareValues.
 */
package ro.alrezo.weightcontrol

class WeightEntryDateComparator : Comparator<WeightEntry> {

  override fun compare(first: WeightEntry, second: WeightEntry): Int {
    return compareValues(first.date, second.date)
  }
}
