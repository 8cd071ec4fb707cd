/*
 * Immutable value for one offer: type, category, title, description, nullable links and advertiser
 * fields, and priority; tags default to empty.
 */
package ru.syritix.app.data

data class OfferItem(
    val id: Long,
    val offerType: String,
    val category: String,
    val title: String,
    val description: String,
    val imageUrl: String?,
    val targetUrl: String?,
    val advertiser: String?,
    val sourceName: String?,
    val erid: String?,
    val startsAt: String?,
    val endsAt: String?,
    val priority: Int,
    val tags: List<String> = emptyList()
)
