/*
 * Turns a key function of index and publication into an index-only lookup by reading items[index]
 * first.
 */
package ru.syritix.app.ui

import ru.syritix.app.data.PublicationItem

internal class PublicationsItemKey(
    private val key: (Int, PublicationItem) -> Any?,
    private val items: List<PublicationItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
