/*
 * Returns public app info by delegating to the view model's identity client.
 */
package ru.syritix.app

import ru.syritix.app.data.PublicAppInfo

internal suspend fun MainViewModel.fetchPublicAppInfo(): PublicAppInfo = identity.publicAppInfo()
