/*
 * Holds one page of publications, its paging counters and the topics available for filtering.
 */
package ru.syritix.app.data

data class PublicationsPage(
    val items: List<PublicationItem>,
    val total: Int,
    val totalPages: Int,
    val page: Int,
    val perPage: Int,
    val availableTopics: List<PublicationTopic>
)
