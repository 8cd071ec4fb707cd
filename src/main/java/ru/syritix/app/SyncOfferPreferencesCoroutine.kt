/*
 * Sends the given tag preferences to the identity service with the model's current offers-push
 * flag, authorized by the token.
 */
package ru.syritix.app

import ru.syritix.app.data.OfferTagPreference

internal class SyncOfferPreferencesCoroutine(
    private val model: MainViewModel,
    private val token: String,
    private val prefs: List<OfferTagPreference>,
) {
    suspend operator fun invoke() {
        model.identity.updateOfferPreferences(token, model.offersPushEnabled, prefs)
    }
}
