/*
 * Returns the identity client's support ticket summaries and an accompanying Int for the given
 * token and installation id.
 */
package ru.syritix.app

import ru.syritix.app.data.SupportTicketSummary

internal suspend fun MainViewModel.loadSupportTicketsResult(
    token: String,
    installationId: String,
): Pair<List<SupportTicketSummary>, Int> = identity.supportTickets(token, installationId)
