/*
 * Sends a support ticket through the identity service, trimming subject, text and contact email
 * but passing category unchanged, plus the installation id, optional diagnostics and optional
 * token.
 */
package ru.syritix.app

import org.json.JSONObject

import ru.syritix.app.data.SupportTicketResult

internal class SupportResultCoroutine(
    private val model: MainViewModel,
    private val category: String,
    private val subject: String,
    private val text: String,
    private val contactEmail: String,
    private val diagnostics: JSONObject?,
    private val token: String?,
) {
    suspend operator fun invoke(): SupportTicketResult {
        return model.identity.submitSupportTicket(
            category,
            subject.trim(),
            text.trim(),
            contactEmail.trim(),
            model.metricsStore.installationId(),
            diagnostics,
            token,
        )
    }
}
