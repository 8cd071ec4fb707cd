/*
 * Turns a key function of index and offer into an index-only lookup by reading items[index] first.
 */
package ru.syritix.app.ui

import ru.syritix.app.data.OfferItem

internal class OffersItemKey(
    private val key: (Int, OfferItem) -> Any?,
    private val items: List<OfferItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
