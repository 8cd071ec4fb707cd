/*
 * Suspends while the update client fetches and returns the update manifest.
 */
package ru.syritix.app

import ru.syritix.app.data.UpdateManifest

internal suspend fun MainViewModel.fetchUpdateManifest(): UpdateManifest = updateClient.fetchManifest()
