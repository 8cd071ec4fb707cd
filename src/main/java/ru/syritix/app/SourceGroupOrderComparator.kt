package ru.syritix.app

internal class SourceGroupOrderComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        // Unchecked casts: any element that is not a SourceGroupState throws ClassCastException.
        val a = first as SourceGroupState
        val b = second as SourceGroupState
        return compareValues(a.order, b.order)
    }
}
