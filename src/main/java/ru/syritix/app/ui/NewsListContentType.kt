/*
 * Gives the news list its per-index content type: it indexes into items and returns null for every
 * position.
 */
package ru.syritix.app.ui

import ru.syritix.app.data.NewsItem

class NewsListContentType(
    private val items: List<NewsItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
