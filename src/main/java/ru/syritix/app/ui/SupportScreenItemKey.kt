/*
 * Maps an index to a key by handing the index and its ticket to key.
 */
package ru.syritix.app.ui

import ru.syritix.app.data.SupportTicketSummary

class SupportScreenItemKey(
    private val key: (Int, SupportTicketSummary) -> Any,
    private val items: List<SupportTicketSummary>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
