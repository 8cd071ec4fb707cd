/*
 * Loads one publication's detail by id straight from the publications API.
 */
package ru.syritix.app

import ru.syritix.app.data.PublicationDetail

internal suspend fun MainViewModel.fetchPublicationDetail(id: Int): PublicationDetail {
    return publicationsApi.detail(id)
}
