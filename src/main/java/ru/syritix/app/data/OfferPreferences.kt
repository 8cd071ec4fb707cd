/*
 * Pairs two push toggles with a list of per-tag preferences.
 */
package ru.syritix.app.data

data class OfferPreferences(
    val offersPushEnabled: Boolean,
    val supportPushEnabled: Boolean,
    val items: List<OfferTagPreference>
)
