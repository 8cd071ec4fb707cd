/*
 * Carries one support ticket result as three plain strings: its id, creation time and message.
 */
package ru.syritix.app.data

data class SupportTicketResult(
    val ticketId: String,
    val createdAt: String,
    val message: String
)
