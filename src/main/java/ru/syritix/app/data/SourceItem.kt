package ru.syritix.app.data

/**
 * One news source with its group and this user's feed and push settings for both.
 */
data class SourceItem(
    val id: Int,
    val code: String,
    val name: String,
    val siteUrl: String?,
    val groupCode: String,
    val groupName: String,
    val groupOrder: Int,
    val legalNotice: String?,
    val showInFeed: Boolean,
    val pushEnabled: Boolean,
    val groupShowInFeed: Boolean,
    val groupPushEnabled: Boolean,
    val colorHex: String?,
)
