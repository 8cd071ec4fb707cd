/*
 * Fetches the marketing consent status from the identity service for the given token.
 */
package ru.syritix.app

import ru.syritix.app.data.MarketingConsentStatus

internal class MarketingConsentLoader(private val viewModel: MainViewModel, private val token: String) {
    suspend fun load(): MarketingConsentStatus = viewModel.identity.marketingConsent(token)
}
