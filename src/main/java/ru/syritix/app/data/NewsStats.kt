/*
 * Carries three news counts: unread, favorite and total.
 */
package ru.syritix.app.data

data class NewsStats(
    val unreadCount: Int,
    val favoriteCount: Int,
    val totalCount: Int
)
