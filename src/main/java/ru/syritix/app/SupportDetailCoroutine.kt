/*
 * Fetches full detail for a just-submitted ticket from the identity service, using the given token
 * and the result's ticket id.
 */
package ru.syritix.app

import ru.syritix.app.data.SupportTicketDetail
import ru.syritix.app.data.SupportTicketResult

internal class SupportDetailCoroutine(
    private val model: MainViewModel,
    private val token: String,
    private val result: SupportTicketResult,
) {
    suspend operator fun invoke(): SupportTicketDetail {
        return model.identity.supportTicket(token, result.ticketId)
    }
}
