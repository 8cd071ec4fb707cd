/*
 * Stores a freshly obtained publication detail in the publications cache.
 */
package ru.syritix.app

import ru.syritix.app.data.PublicationDetail

internal suspend fun MainViewModel.writePublicationDetail(fresh: PublicationDetail) =
    publicationsCache.writeDetail(fresh)
