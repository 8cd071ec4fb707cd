/*
 * Content-type lookup for the offers list that always returns null, so every row gets the same
 * type.
 */
package ru.syritix.app.ui

import ru.syritix.app.data.OfferItem

internal class OffersItemContentType(
    private val items: List<OfferItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The value is discarded, but an out-of-range index still throws here.
        items[index]
        return null
    }
}
