/*
 * Stores a remote status and a publications page with its version in the local cache.
 */
package ru.syritix.app

import ru.syritix.app.data.PublicationStatus
import ru.syritix.app.data.PublicationsPage

internal class PublicationsCacheUpdate(private val viewModel: MainViewModel, private val remoteStatus: PublicationStatus, private val page: PublicationsPage, private val version: String) {
    suspend fun update() {
        viewModel.publicationsCache.writeStatus(remoteStatus)
        // The status is written first, so it is already stored if this page write fails.
        viewModel.publicationsCache.writePage(page, "", emptySet(), version)
    }
}
