/*
 * Holds one source group's sources, its order, and feed and push flags.
 */
package ru.syritix.app

import ru.syritix.app.data.SourceItem

data class SourceGroupState(
    val code: String,
    val name: String,
    val order: Int,
    val sources: List<SourceItem>,
    val showInFeed: Boolean,
    val pushEnabled: Boolean,
)
