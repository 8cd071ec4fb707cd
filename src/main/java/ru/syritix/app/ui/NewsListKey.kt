/*
 * Turns a key function of (index, item) into the index-only form a lazy list asks for, looking
 * each item up in items.
 */
package ru.syritix.app.ui

import ru.syritix.app.data.NewsItem

class NewsListKey(
    private val key: (Int, NewsItem) -> Any,
    private val items: List<NewsItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
