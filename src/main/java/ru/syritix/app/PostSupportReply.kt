/*
 * Sends reply text to the given support ticket with the token.
 */
package ru.syritix.app

internal suspend fun MainViewModel.postSupportReply(token: String, id: String, clean: String) {
    identity.replySupportTicket(token, id, clean)
}
