/*
 * Orders source items alphabetically by lowercased name, so names differing only in case compare
 * equal.
 */
package ru.syritix.app

import ru.syritix.app.data.SourceItem

internal class SourceItemNameComparator : Comparator<SourceItem> {
    override fun compare(first: SourceItem, second: SourceItem): Int {
        val a = first.name.lowercase()
        val b = second.name.lowercase()
        return compareValues(a, b)
    }
}
