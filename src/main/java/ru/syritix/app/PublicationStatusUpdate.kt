/*
 * Saves a status received from the server into the local publications cache.
 */
package ru.syritix.app

import ru.syritix.app.data.PublicationStatus

internal class PublicationStatusUpdate(private val viewModel: MainViewModel, private val remoteStatus: PublicationStatus) {
    suspend fun update() {
        viewModel.publicationsCache.writeStatus(remoteStatus)
    }
}
