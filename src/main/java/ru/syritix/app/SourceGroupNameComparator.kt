/*
 * Orders source groups by a supplied base comparator and only on a tie by lowercased name, so
 * names differing just in case stay tied.
 */
package ru.syritix.app

internal class SourceGroupNameComparator(
    private val base: Comparator<SourceGroupState>,
) : Comparator<SourceGroupState> {
    override fun compare(first: SourceGroupState, second: SourceGroupState): Int {
        val byOrder = base.compare(first, second)
        if (byOrder != 0) return byOrder
        val a = first.name.lowercase()
        val b = second.name.lowercase()
        return compareValues(a, b)
    }
}
