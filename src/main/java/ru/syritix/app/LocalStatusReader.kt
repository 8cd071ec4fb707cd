/*
 * Reads the publication status saved in the local publications cache, or null.
 */
package ru.syritix.app

import ru.syritix.app.data.PublicationStatus

internal class LocalStatusReader(private val viewModel: MainViewModel) {
    suspend fun read(): PublicationStatus? = viewModel.publicationsCache.readStatus()
}
