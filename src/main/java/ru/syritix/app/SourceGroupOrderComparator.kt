/*
 * Orders source groups by ascending order value through compareValues.
 */
package ru.syritix.app

internal class SourceGroupOrderComparator : Comparator<SourceGroupState> {
    override fun compare(first: SourceGroupState, second: SourceGroupState): Int {
        return compareValues(first.order, second.order)
    }
}
