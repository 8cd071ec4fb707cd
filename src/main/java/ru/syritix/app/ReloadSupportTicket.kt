/*
 * Re-reads a support ticket's detail by id, using the same identity call as fetchSupportTicket.
 */
package ru.syritix.app

import ru.syritix.app.data.SupportTicketDetail

internal suspend fun MainViewModel.reloadSupportTicket(
    token: String,
    id: String,
): SupportTicketDetail {
    return identity.supportTicket(token, id)
}
