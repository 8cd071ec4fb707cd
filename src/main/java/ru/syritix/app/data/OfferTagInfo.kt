/*
 * Describes one offer tag by code, title and sort position.
 */
package ru.syritix.app.data

data class OfferTagInfo(
    val code: String,
    val title: String,
    val sortOrder: Int
)
