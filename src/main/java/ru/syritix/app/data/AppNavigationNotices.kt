/*
 * Holds a single shared list of navigation notices.
 */
package ru.syritix.app.data

object AppNavigationNotices {
    /**
     * The list is empty, so any code that reads it finds no notices.
     */
    val all = listOf<AppNavigationNotice>()
}
