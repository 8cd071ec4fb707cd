/*
 * Bundles a list of offers with a list of available tags.
 */
package ru.syritix.app.data

data class OffersPayload(
    val items: List<OfferItem>,
    val availableTags: List<OfferTagInfo>
)
