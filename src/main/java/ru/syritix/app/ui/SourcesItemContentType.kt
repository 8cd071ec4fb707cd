/*
 * Reports no content type for any row, while still indexing items.
 */
package ru.syritix.app.ui

import ru.syritix.app.data.SourceItem

internal class SourcesItemContentType(
  private val items: List<SourceItem>,
) : (Int) -> Any? {
  override fun invoke(index: Int) = items[index].let { null }
}
