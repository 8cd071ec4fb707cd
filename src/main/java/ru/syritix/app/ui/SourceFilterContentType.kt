package ru.syritix.app.ui

import ru.syritix.app.data.SourceItem

/**
 * Like SourceFilterKey, an out-of-range index throws instead of quietly returning null.
 */
internal class SourceFilterContentType(private val items: List<SourceItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read only for its index check; rows share no content type.
        items[index]
        return null
    }
}
