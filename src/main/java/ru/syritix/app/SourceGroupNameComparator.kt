package ru.syritix.app

internal class SourceGroupNameComparator<T>(
    private val base: Comparator<T>,
) : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        val byOrder = base.compare(first, second)
        // Name only breaks ties in order, case-insensitively, so "beta" precedes "Gamma".
        if (byOrder != 0) return byOrder
        val a = (first as SourceGroupState).name.lowercase()
        val b = (second as SourceGroupState).name.lowercase()
        return compareValues(a, b)
    }
}
