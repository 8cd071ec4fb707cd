/*
 * Reads a nullable cached publications page keyed by page number, search and topics, using page
 * size 20 like fetchPublicationsPage.
 */
package ru.syritix.app

import ru.syritix.app.data.PublicationsCache

internal suspend fun MainViewModel.readCachedPage(
    pageToLoad: Int,
    search: String,
    topics: Set<String>,
): PublicationsCache.CachedPage? = publicationsCache.readPage(pageToLoad, 20, search, topics)
