/*
 * Has the same fields as PublicationDetail except that it holds excerptHtml instead of
 * contentHtml; again only thumb may be null.
 */
package ru.syritix.app.data

data class PublicationItem(
    val id: Int,
    val type: String,
    val title: String,
    val link: String,
    val date: String,
    val modified: String,
    val thumb: String?,
    val excerptHtml: String,
    val topics: List<String>
)
