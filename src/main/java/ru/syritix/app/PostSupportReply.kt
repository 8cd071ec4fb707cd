package ru.syritix.app

/**
 * clean is sent unchanged, so any cleaning must happen before this call.
 */
private suspend fun MainViewModel.postSupportReply(token: String, id: String, clean: String) {
    identity.replySupportTicket(token, id, clean)
}
