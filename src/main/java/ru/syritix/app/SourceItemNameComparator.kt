package ru.syritix.app

import ru.syritix.app.data.SourceItem

internal class SourceItemNameComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        // Lowercasing puts "apple" before "Banana"; a plain comparison would reverse them.
        val a = (first as SourceItem).name.lowercase()
        val b = (second as SourceItem).name.lowercase()
        return compareValues(a, b)
    }
}
