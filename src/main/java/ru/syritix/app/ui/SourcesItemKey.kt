/*
 * Maps a lazy-list index to a key by passing the index and its SourceItem to the supplied
 * function.
 */
package ru.syritix.app.ui

import ru.syritix.app.data.SourceItem

internal class SourcesItemKey(
  private val key: (index: Int, item: SourceItem) -> Any,
  private val items: List<SourceItem>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
