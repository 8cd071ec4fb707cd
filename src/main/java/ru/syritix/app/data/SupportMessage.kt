package ru.syritix.app.data

/**
 * senderType is "user" for the app's side and "support" for the operator's.
 */
data class SupportMessage(
    val id: Long,
    val senderType: String,
    val body: String,
    val createdAt: String,
)
