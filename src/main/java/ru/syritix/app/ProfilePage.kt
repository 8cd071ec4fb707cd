/*
 * Enumerates the profile pages as plain constants that carry no data.
 */
package ru.syritix.app

enum class ProfilePage {
    OVERVIEW,
    ACCOUNT,
    SOURCES,
    SOURCE_DETAILS,
    NOTIFICATIONS,
    OFFER_SETTINGS,
    UPDATES,
    QUICK_BAR,
    SUPPORT,
    DOCUMENTS,
    ABOUT,
}
