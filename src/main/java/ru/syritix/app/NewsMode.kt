/*
 * Lists the news feed modes, each paired with an apiValue string.
 */
package ru.syritix.app

enum class NewsMode(val apiValue: String) {
    NEW("new"),
    ALL("all"),
    FAVORITES("favorites"),
}
