/*
 * Fetches one support ticket's detail by public id, passing the caller's token along.
 */
package ru.syritix.app

import ru.syritix.app.data.SupportTicketDetail

internal suspend fun MainViewModel.fetchSupportTicket(
    token: String,
    publicId: String,
): SupportTicketDetail {
    return identity.supportTicket(token, publicId)
}
