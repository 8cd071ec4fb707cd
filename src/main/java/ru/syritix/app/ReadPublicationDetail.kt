/*
 * Reads a possibly null publication detail for the given id from the publications cache.
 */
package ru.syritix.app

import ru.syritix.app.data.PublicationDetail

internal suspend fun MainViewModel.readPublicationDetail(id: Int): PublicationDetail? =
    publicationsCache.readDetail(id)
