/*
 * Maps an index to a key by handing the index and its message to key.
 */
package ru.syritix.app.ui

import ru.syritix.app.data.SupportMessage

class SupportThreadItemKey(
    private val key: (Int, SupportMessage) -> Any,
    private val items: List<SupportMessage>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
