/*
 * Requests one remote publications page by number, search and topics, always with page size 20,
 * the same size readCachedPage uses.
 */
package ru.syritix.app

import ru.syritix.app.data.PublicationsPage

internal suspend fun MainViewModel.fetchPublicationsPage(
    pageToLoad: Int,
    search: String,
    topics: Set<String>,
): PublicationsPage = publicationsApi.list(pageToLoad, 20, search, topics)
