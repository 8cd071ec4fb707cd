/*
 * Wraps one marketing consent update as an object invoked like a function.
 */
package ru.syritix.app

import ru.syritix.app.data.MarketingConsentStatus

class UpdateMarketingConsentCall(
    private val model: MainViewModel,
    private val token: String,
    private val enabled: Boolean,
) {
    /**
     * Delegates to model.identity with the token and flag fixed at construction.
     */
    suspend operator fun invoke(): MarketingConsentStatus {
        return model.identity.updateMarketingConsent(token, enabled)
    }
}
