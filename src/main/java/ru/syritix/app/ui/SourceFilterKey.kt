/*
 * Turns an index-only key lookup into a call that passes both the index and the item at it.
 */
package ru.syritix.app.ui

import ru.syritix.app.data.SourceItem

internal class SourceFilterKey(
    private val key: (Int, SourceItem) -> Any,
    private val items: List<SourceItem>,
    ) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
