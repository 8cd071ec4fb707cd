/*
 * One news entry, carrying its text, link and publish times, the source and source group it came
 * from, and its read and favorite flags.
 */
package ru.syritix.app.data

data class NewsItem(
    val id: Int,
    val title: String,
    val summary: String?,
    val sourceUrl: String,
    val publishedAt: String?,
    val publishedDate: String?,
    val discoveredAt: String,
    val sourceId: Int,
    val sourceCode: String,
    val sourceName: String,
    val sourceGroupCode: String,
    val sourceGroupName: String,
    val sourceLegalNotice: String?,
    val isRead: Boolean,
    val isFavorite: Boolean,
    val sourceColor: String?
)
