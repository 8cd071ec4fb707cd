/*
 * A tag's code and title with separate show and push switches.
 */
package ru.syritix.app.data

data class OfferTagPreference(
    val code: String,
    val title: String,
    val showEnabled: Boolean,
    val pushEnabled: Boolean
)
