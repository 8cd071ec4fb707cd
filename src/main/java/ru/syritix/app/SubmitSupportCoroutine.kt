/*
 * Submits a support ticket on the IO dispatcher, optionally with a JSON snapshot of app, device,
 * session and push state, then reports the ticket id through the model's message. For logged-in
 * sessions the same token also fetches the new ticket's detail, selects it and reloads the ticket
 * list. Any exception becomes a friendly message, and supportBusy is cleared in every outcome.
 */
package ru.syritix.app

import android.os.Build

import java.time.OffsetDateTime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class SubmitSupportCoroutine(
    private val includeDiagnostics: Boolean,
    private val model: MainViewModel,
    private val category: String,
    private val subject: String,
    private val text: String,
    private val contactEmail: String,
) {
    suspend operator fun invoke() {
        try {
            // Diagnostics are built on the calling context; when not requested, null is passed on
            // and the ticket goes without them.
            val diagnostics = if (includeDiagnostics) {
                JSONObject()
                    .put("app_version", BuildConfig.VERSION_NAME)
                    .put("version_code", BuildConfig.VERSION_CODE)
                    .put("android_release", Build.VERSION.RELEASE.orEmpty())
                    .put("sdk_int", Build.VERSION.SDK_INT)
                    .put("manufacturer", Build.MANUFACTURER.orEmpty())
                    .put("model", Build.MODEL.orEmpty())
                    .put("session_mode", if (model.sessionState is SessionState.LoggedIn) "registered" else "guest")
                    .put("push_device_registered", model.pushDeviceRegistered)
                    .put("push_server_configured", model.pushServerConfigured)
                    .put("timestamp", OffsetDateTime.now().toString())
            } else {
                null
            }
            // Guests send no token; this same token later decides whether the detail fetch and
            // list reload run.
            val token = if (model.sessionState is SessionState.LoggedIn) model.validIdentityAccessToken() else null
            val result = withContext(Dispatchers.IO) {
                SupportResultCoroutine(
                    model = model,
                    category = category,
                    subject = subject,
                    text = text,
                    contactEmail = contactEmail,
                    diagnostics = diagnostics,
                    token = token,
                ).invoke()
            }
            model.supportLastTicketId = result.ticketId
            model.message = "Обращение ${result.ticketId} принято"
            // Guest submissions stop here after the confirmation message.
            if (token != null) {
                val detail = withContext(Dispatchers.IO) {
                    SupportDetailCoroutine(model, token, result).invoke()
                }
                model.supportSelectedTicketId = result.ticketId
                model.supportTicketDetail = detail
                model.loadSupportTickets(true)
            }
        } catch (error: Exception) {
            model.message = model.friendlyError(error)
        } finally {
            // Runs after success, caught failure or cancellation alike, so the busy flag is always
            // released.
            model.supportBusy = false
        }
    }
}
