/*
 * Saves a remote publication status into the publications cache.
 */
package ru.syritix.app

import ru.syritix.app.data.PublicationStatus

internal suspend fun MainViewModel.writeRemoteStatus(remoteStatus: PublicationStatus) =
    publicationsCache.writeStatus(remoteStatus)
