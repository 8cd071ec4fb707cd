/*
 * Loads the offers payload by delegating to the view model's identity client.
 */
package ru.syritix.app

import ru.syritix.app.data.OffersPayload

internal suspend fun MainViewModel.loadOffersPayload(): OffersPayload = identity.offers()
