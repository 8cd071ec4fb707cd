/*
 * Holds the identifier, request time text and message returned for an account deletion request.
 */
package ru.syritix.app.data

data class AccountDeletionResult(
    val requestId: String,
    val requestedAt: String,
    val message: String,
)
