/*
 * Records whether marketing consent is enabled, with a current version and link that may each be
 * null.
 */
package ru.syritix.app.data

data class MarketingConsentStatus(
    val enabled: Boolean,
    val currentVersion: String?,
    val url: String?,
)
