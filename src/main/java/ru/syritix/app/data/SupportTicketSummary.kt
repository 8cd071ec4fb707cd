/*
 * Summarizes one support ticket; timestamps stay plain strings, and lastMessage may be null.
 */
package ru.syritix.app.data

data class SupportTicketSummary(
    val publicId: String,
    val category: String,
    val subject: String,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
    val unreadCount: Int,
    val lastMessage: String?
)
