/*
 * Fetches the current publication status from the publications API.
 */
package ru.syritix.app

import ru.syritix.app.data.PublicationStatus

internal class RemoteStatusLoader(private val viewModel: MainViewModel) {
    suspend fun load(): PublicationStatus = viewModel.publicationsApi.status()
}
