/*
 * Carries a publication's fields together with its HTML content; thumb is the only property that
 * may be null.
 */
package ru.syritix.app.data

data class PublicationDetail(
    val id: Int,
    val type: String,
    val title: String,
    val link: String,
    val date: String,
    val modified: String,
    val thumb: String?,
    val topics: List<String>,
    val contentHtml: String
)
