package ru.syritix.app.data

/**
 * One support ticket with its whole thread, oldest message first.
 */
data class SupportTicketDetail(
    val publicId: String,
    val category: String,
    val subject: String,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
    val messages: List<SupportMessage>,
)
