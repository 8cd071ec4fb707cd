/*
 * Fetches the remote publication status from the publications API as a suspend call.
 */
package ru.syritix.app

import ru.syritix.app.data.PublicationStatus

internal suspend fun MainViewModel.fetchRemoteStatus(): PublicationStatus = publicationsApi.status()
