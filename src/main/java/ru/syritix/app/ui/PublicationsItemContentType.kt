/*
 * Content-type lookup for the publications list that always returns null, so every row gets the
 * same type.
 */
package ru.syritix.app.ui

import ru.syritix.app.data.PublicationItem

internal class PublicationsItemContentType(
    private val items: List<PublicationItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The value is discarded, but an out-of-range index still throws here.
        items[index]
        return null
    }
}
