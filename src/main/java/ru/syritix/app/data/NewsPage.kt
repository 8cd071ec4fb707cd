/*
 * One page of news items plus the mode, sort, limit and offset.
 */
package ru.syritix.app.data

data class NewsPage(
    val mode: String,
    val sort: String,
    val limit: Int,
    val offset: Int,
    val items: List<NewsItem>
)
