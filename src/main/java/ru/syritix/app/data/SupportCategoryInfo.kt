package ru.syritix.app.data

/**
 * A support category: code is sent with a ticket, title is shown.
 */
data class SupportCategoryInfo(
    val code: String,
    val title: String,
)
