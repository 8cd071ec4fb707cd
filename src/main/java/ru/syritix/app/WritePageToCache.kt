/*
 * Stores a received publications page in the cache under its search and topics, along with the
 * given status version string.
 */
package ru.syritix.app

import ru.syritix.app.data.PublicationsPage

internal suspend fun MainViewModel.writePageToCache(
    pageReceived: PublicationsPage,
    search: String,
    topics: Set<String>,
    statusVersion: String,
) = publicationsCache.writePage(pageReceived, search, topics, statusVersion)
