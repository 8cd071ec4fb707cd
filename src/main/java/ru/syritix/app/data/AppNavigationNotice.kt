/*
 * Describes one navigation notice: id, title, target, and the version code it first appears in.
 */
package ru.syritix.app.data

data class AppNavigationNotice(
    val id: String,
    val title: String,
    val target: String,
    val introducedInVersionCode: Int,
)
