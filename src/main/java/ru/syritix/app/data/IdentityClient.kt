/*
 * Wraps an HTTPS JSON API covering sign-in, sessions, e-mail verification, password reset, support
 * tickets, offers, push registration, legal acceptance and account settings. Every public method
 * builds an org.json body and calls the private request helper, which sets headers and timeouts,
 * sends the body, reads the reply and turns any non-2xx status into IdentityApiException; the
 * method then maps the reply JSON into a result type, with opt* defaults for absent fields. The
 * only state kept between calls is baseUrl, so callers must hold the tokens returned by login,
 * verifyEmail or refresh and pass the access token back in. All calls block on network I/O on the
 * calling thread.
 */
package ru.syritix.app.data

import java.net.URI
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject
import ru.syritix.app.BuildConfig

/**
 * Paths passed to request all begin with a slash and are appended to baseUrl as they are, so
 * baseUrl should carry no trailing slash or the URL gets a double slash.
 */
class IdentityClient(private val baseUrl: String = "https://auth.portal.example") {
    /**
     * Only successful replies are ever returned as a Response, so status always lies in 200..299
     * here; failures leave request as exceptions instead.
     */
    private data class Response(val status: Int, val body: String)

    private fun request(
        method: String,
        path: String,
        accessToken: String? = null,
        body: JSONObject? = null,
    ): Response {
        /**
         * The cast requires an https baseUrl; an http URL yields a plain HttpURLConnection and the
         * cast throws ClassCastException.
         */
        val connection = URI(baseUrl + path).toURL().openConnection() as HttpsURLConnection
        connection.requestMethod = method
        /**
         * Timeouts are in milliseconds (10 s to connect, 25 s per read); when one expires a
         * SocketTimeoutException reaches the caller directly, not wrapped in IdentityApiException.
         */
        connection.connectTimeout = 10_000
        connection.readTimeout = 25_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "LabInfo-Android/${BuildConfig.VERSION_NAME}")
        /**
         * A null or blank token sends no Authorization header, which is how sendMetric and
         * submitSupportTicket fall back to anonymous calls.
         */
        if (!accessToken.isNullOrBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
        }
        /**
         * A null body means nothing is written, as for the GET calls; logout passes an empty
         * JSONObject, so it still sends "{}" with a JSON content type.
         */
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Kotlin's toByteArray defaults to UTF-8, matching the declared charset; the body has
            // to be written before responseCode is read, because reading it sends the request.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        /**
         * Reading responseCode sends the request if needed and blocks until the status line
         * arrives.
         */
        val status = connection.responseCode
        /**
         * HttpURLConnection throws from inputStream on an error status, so error bodies are read
         * from errorStream, which may be null when there is no body; orEmpty then gives an empty
         * string.
         */
        val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.use { it.bufferedReader().readText() }.orEmpty()
        connection.disconnect()
        /**
         * Example: a 404 with {"detail":"Not found"} gives message "Not found" and code null;
         * {"detail":{"code":"x","message":""}} gives code "x" while keeping the generic message
         * with the status number.
         */
        if (status !in 200..299) {
            var code: String? = null
            var message = "Ошибка сервера ($status)"
            // The error body is optional; parse failures keep the generic message.
            runCatching {
                val detail = JSONObject(text).opt("detail")
                if (detail is JSONObject) {
                    code = detail.optString("code").takeIf { it.isNotBlank() }
                    message = detail.optString("message").ifBlank { message }
                } else if (detail is String) {
                    message = detail.ifBlank { message }
                }
            }
            // This throw sits outside runCatching, so every non-2xx status ends in
            // IdentityApiException whether or not the body parsed.
            throw IdentityApiException(status, code, message)
        }
        return Response(status, text)
    }

    /**
     * Turns the session JSON returned by login and verifyEmail into a result. getJSONObject and
     * getString throw JSONException when user, session_id, either token or identity_subject is
     * missing, while the other fields default: access lifetime 1800 s (30 min), refresh lifetime
     * 2,592,000 s (30 days), role "user", verified true, and a fixed name when display_name is
     * blank.
     */
    private fun parseSession(root: JSONObject): IdentitySessionResult {
        val user = root.getJSONObject("user")
        return IdentitySessionResult(
            sessionId = root.getString("session_id"),
            accessToken = root.getString("access_token"),
            refreshToken = root.getString("refresh_token"),
            accessExpiresIn = root.optInt("access_expires_in", 1800),
            refreshExpiresIn = root.optInt("refresh_expires_in", 2_592_000),
            identitySubject = user.getString("identity_subject"),
            email = user.optString("email"),
            displayName = user.optString("display_name").ifBlank { "Пользователь" },
            role = user.optString("role", "user"),
            isEmailVerified = user.optBoolean("is_email_verified", true),
        )
    }

    /**
     * The device name and client type are constants, so every Android sign-in reports the same
     * device label; the reply must have the full session shape parseSession expects.
     */
    fun login(email: String, password: String): IdentitySessionResult {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("device_name", "portal.example Android")
            .put("client_type", "android")
        return parseSession(JSONObject(request("POST", "/v1/auth/login", body = body).body))
    }

    /**
     * Takes two requests: it exchanges the refresh token, then calls /v1/me with the new access
     * token to fill in the user fields, because this reply is read without a user object.
     * session_id is read with optString, so here it becomes an empty string when absent instead of
     * throwing as in parseSession.
     */
    fun refresh(refreshToken: String): IdentitySessionResult {
        val refresh = JSONObject(
            request("POST", "/v1/auth/refresh", body = JSONObject().put("refresh_token", refreshToken)).body,
        )
        val me = JSONObject(request("GET", "/v1/me", refresh.getString("access_token")).body)
        return IdentitySessionResult(
            sessionId = refresh.optString("session_id"),
            accessToken = refresh.getString("access_token"),
            refreshToken = refresh.getString("refresh_token"),
            accessExpiresIn = refresh.optInt("access_expires_in", 1800),
            refreshExpiresIn = refresh.optInt("refresh_expires_in", 2_592_000),
            identitySubject = me.getString("identity_subject"),
            email = me.optString("email"),
            displayName = me.optString("display_name").ifBlank { "Пользователь" },
            role = me.optString("role", "user"),
            isEmailVerified = me.optBoolean("is_email_verified", true),
        )
    }


    /**
     * Creates the account without opening a session. Reply fields fall back to the given email,
     * verificationRequired true and a fixed message, so an empty {} reply still gives a usable
     * result.
     */
    fun register(
        email: String,
        password: String,
        displayName: String,
        acceptBundle: Boolean,
        acceptPdn: Boolean,
        acceptMarketing: Boolean,
    ): RegistrationResult {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("display_name", displayName)
            .put("accept_bundle", acceptBundle)
            .put("accept_pdn", acceptPdn)
            .put("accept_marketing", acceptMarketing)
        val json = JSONObject(request("POST", "/v1/auth/register", body = body).body)
        return RegistrationResult(
            email = json.optString("email", email),
            verificationRequired = json.optBoolean("verification_required", true),
            message = json.optString("message", "Проверьте почту"),
        )
    }

    /**
     * Completes sign-up: the same device constants as login are sent, and the reply is parsed as a
     * full session, so a verified code signs the user in straight away.
     */
    fun verifyEmail(email: String, code: String): IdentitySessionResult {
        val body = JSONObject()
            .put("email", email)
            .put("code", code)
            .put("device_name", "portal.example Android")
            .put("client_type", "android")
        return parseSession(JSONObject(request("POST", "/v1/auth/verify-email", body = body).body))
    }

    /**
     * The reply body is ignored; returning without an exception is the only sign of success, and
     * the same holds for the two password-reset calls below.
     */
    fun resendVerification(email: String) {
        request("POST", "/v1/auth/email-verification/resend", body = JSONObject().put("email", email))
    }

    fun requestPasswordReset(email: String) {
        request("POST", "/v1/auth/password-reset/request", body = JSONObject().put("email", email))
    }

    /**
     * This is the second step after requestPasswordReset, which only asks for the code that the
     * user then supplies here along with the new password.
     */
    fun confirmPasswordReset(email: String, code: String, newPassword: String) {
        request(
            "POST",
            "/v1/auth/password-reset/confirm",
            body = JSONObject()
                .put("email", email)
                .put("code", code)
                .put("new_password", newPassword),
        )
    }

    /**
     * Posts an empty JSON object with the bearer token; nothing is read back, so the caller must
     * drop its stored tokens on its own.
     */
    fun logout(accessToken: String) {
        request("POST", "/v1/auth/logout", accessToken, JSONObject())
    }

    /**
     * Sends a single event per request, wrapped in a one-element events array alongside
     * installation and version data; accessToken may be null for users who are not signed in.
     */
    fun sendMetric(installationId: String, event: String, screen: String, accessToken: String?) {
        val body = JSONObject()
            .put("installation_id", installationId)
            .put("platform", "android")
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("events", JSONArray().put(JSONObject().put("name", event).put("screen", screen)))
        request("POST", "/v1/metrics", accessToken, body)
    }


    /**
     * Needs no token. operator and support must be JSON objects or getJSONObject throws, while
     * missing categories or documents arrays become empty lists; each array element must itself be
     * an object.
     */
    fun publicAppInfo(): PublicAppInfo {
        val json = JSONObject(request("GET", "/v1/public/app-info").body)
        val operator = json.getJSONObject("operator")
        val support = json.getJSONObject("support")
        val categoriesJson = support.optJSONArray("categories") ?: JSONArray()
        val documentsJson = json.optJSONArray("documents") ?: JSONArray()
        val categories = buildList {
            for (index in 0 until categoriesJson.length()) {
                val item = categoriesJson.getJSONObject(index)
                add(
                    SupportCategoryInfo(
                        code = item.optString("code"),
                        title = item.optString("title"),
                    ),
                )
            }
        }
        val documents = buildList {
            for (index in 0 until documentsJson.length()) {
                val item = documentsJson.getJSONObject(index)
                add(
                    LegalDocumentInfo(
                        code = item.optString("code"),
                        version = item.optString("version"),
                        title = item.optString("title"),
                        url = item.optString("url"),
                        required = item.optBoolean("required", false),
                    ),
                )
            }
        }
        return PublicAppInfo(
            operator = OperatorInfo(
                name = operator.optString("name"),
                fullName = operator.optString("full_name"),
                inn = operator.optString("inn"),
                ogrnip = operator.optString("ogrnip"),
                registeredAt = operator.optString("registered_at"),
                registeringAuthority = operator.optString("registering_authority"),
                email = operator.optString("email"),
                phone = operator.optString("phone"),
                website = operator.optString("website"),
            ),
            supportEmail = support.optString("email"),
            supportPhone = support.optString("phone"),
            supportCategories = categories,
            documents = documents,
        )
    }

    /**
     * Records that the user accepted the given document code and version; the source tag is a
     * fixed string sent with every acceptance.
     */
    fun acceptLegal(accessToken: String, documentCode: String, version: String) {
        request(
            "POST",
            "/v1/legal/accept",
            accessToken,
            JSONObject().put("document_code", documentCode).put("version", version).put("source", "android_alpha18"),
        )
    }

    fun submitSupportTicket(
        category: String,
        subject: String,
        message: String,
        contactEmail: String,
        installationId: String,
        diagnostics: JSONObject?,
        accessToken: String?,
    ): SupportTicketResult {
        val body = JSONObject()
            .put("category", category)
            .put("subject", subject)
            .put("message", message)
            .put("contact_email", contactEmail.ifBlank { JSONObject.NULL })
            .put("installation_id", installationId)
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("platform", "android")
        // Without diagnostics the key is left out entirely instead of being sent as null.
        if (diagnostics != null) body.put("diagnostics", diagnostics)
        val json = JSONObject(request("POST", "/v1/support/tickets", accessToken, body).body)
        return SupportTicketResult(
            ticketId = json.optString("ticket_id"),
            createdAt = json.optString("created_at"),
            message = json.optString("message", "Обращение принято"),
        )
    }


    /**
     * Converts a JSON array to strings, treating a missing array as empty and dropping blank
     * entries; optString renders non-string elements as text.
     */
    private fun jsonStringList(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.optString(index)
                if (value.isNotBlank()) add(value)
            }
        }
    }

    /**
     * Needs no token. Optional text fields pass through takeIf because org.json optString returns
     * the text "null" for a JSON null; for example "image_url": null reads as "null" and ends up
     * as Kotlin null, as does an empty string.
     */
    fun offers(): OffersPayload {
        val json = JSONObject(request("GET", "/v1/offers").body)
        val itemsJson = json.optJSONArray("items") ?: JSONArray()
        val tagsJson = json.optJSONArray("available_tags") ?: JSONArray()
        val items = buildList {
            for (index in 0 until itemsJson.length()) {
                val item = itemsJson.getJSONObject(index)
                add(
                    OfferItem(
                        id = item.optLong("id"),
                        offerType = item.optString("offer_type", "useful"),
                        category = item.optString("category"),
                        title = item.optString("title"),
                        description = item.optString("description"),
                        imageUrl = item.optString("image_url").takeIf { it.isNotBlank() && it != "null" },
                        targetUrl = item.optString("target_url").takeIf { it.isNotBlank() && it != "null" },
                        advertiser = item.optString("advertiser").takeIf { it.isNotBlank() && it != "null" },
                        sourceName = item.optString("source_name").takeIf { it.isNotBlank() && it != "null" },
                        erid = item.optString("erid").takeIf { it.isNotBlank() && it != "null" },
                        startsAt = item.optString("starts_at").takeIf { it.isNotBlank() && it != "null" },
                        endsAt = item.optString("ends_at").takeIf { it.isNotBlank() && it != "null" },
                        priority = item.optInt("priority", 0),
                        tags = jsonStringList(item.optJSONArray("tags")),
                    ),
                )
            }
        }
        // The available tag list arrives separately from the items; sort_order defaults to 0 and
        // the list keeps server order, so sorting is left to the caller.
        val tags = buildList {
            for (index in 0 until tagsJson.length()) {
                val tag = tagsJson.getJSONObject(index)
                add(
                    OfferTagInfo(
                        code = tag.optString("code"),
                        title = tag.optString("title"),
                        sortOrder = tag.optInt("sort_order", 0),
                    ),
                )
            }
        }
        return OffersPayload(items = items, availableTags = tags)
    }


    /**
     * installationId is URL-encoded because it goes into the query string. Returns the ticket list
     * paired with the unread total; when unread_total is absent the per-ticket counts are summed,
     * so counts of 2 and 3 give 5.
     */
    fun supportTickets(accessToken: String, installationId: String): Pair<List<SupportTicketSummary>, Int> {
        val installationQuery = URLEncoder.encode(installationId, Charsets.UTF_8.name())
        val json = JSONObject(request("GET", "/v1/support/inbox?installation_id=$installationQuery", accessToken).body)
        val items = json.optJSONArray("items") ?: JSONArray()
        val tickets = (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            SupportTicketSummary(
                publicId = item.optString("public_id"),
                category = item.optString("category"),
                subject = item.optString("subject"),
                status = item.optString("status", "new"),
                createdAt = item.optString("created_at"),
                updatedAt = item.optString("updated_at"),
                unreadCount = item.optInt("unread_count", 0),
                lastMessage = item.optString("last_message").takeIf { it.isNotBlank() && it != "null" },
            )
        }
        return tickets to json.optInt("unread_total", tickets.sumOf { it.unreadCount })
    }

    /**
     * publicId is put into the path without encoding, so it must already be safe as a path
     * segment. ticket is required and throws if absent; a missing messages array gives an empty
     * message list.
     */
    fun supportTicket(accessToken: String, publicId: String): SupportTicketDetail {
        val json = JSONObject(request("GET", "/v1/support/tickets/$publicId", accessToken).body)
        val ticket = json.getJSONObject("ticket")
        val messagesJson = json.optJSONArray("messages") ?: JSONArray()
        val messages = (0 until messagesJson.length()).map { index ->
            val item = messagesJson.getJSONObject(index)
            SupportMessage(
                id = item.optLong("id"),
                senderType = item.optString("sender_type"),
                body = item.optString("body"),
                createdAt = item.optString("created_at"),
            )
        }
        return SupportTicketDetail(
            publicId = ticket.optString("public_id"),
            category = ticket.optString("category"),
            subject = ticket.optString("subject"),
            status = ticket.optString("status", "new"),
            createdAt = ticket.optString("created_at"),
            updatedAt = ticket.optString("updated_at"),
            messages = messages,
        )
    }

    /**
     * Adds one message to the ticket named by publicId; like supportTicket, the id goes into the
     * path unencoded, and the reply body is ignored.
     */
    fun replySupportTicket(accessToken: String, publicId: String, message: String) {
        request("POST", "/v1/support/tickets/$publicId/messages", accessToken, JSONObject().put("message", message))
    }

    /**
     * Registers or disables the push identifier fid for the signed-in account, adding the platform
     * and app version.
     */
    fun registerIdentityPush(accessToken: String, fid: String, enabled: Boolean) {
        request(
            "POST",
            "/v1/push/register",
            accessToken,
            JSONObject()
                .put("fid", fid)
                .put("enabled", enabled)
                .put("platform", "android")
                .put("app_version", BuildConfig.VERSION_NAME),
        )
    }

    /**
     * Every flag defaults to true when absent, so a sparse reply reads as everything enabled.
     */
    fun offerPreferences(accessToken: String): OfferPreferences {
        val json = JSONObject(request("GET", "/v1/account/offer-preferences", accessToken).body)
        val itemsJson = json.optJSONArray("items") ?: JSONArray()
        val items = buildList {
            for (index in 0 until itemsJson.length()) {
                val item = itemsJson.getJSONObject(index)
                add(
                    OfferTagPreference(
                        code = item.optString("code"),
                        title = item.optString("title"),
                        showEnabled = item.optBoolean("show_enabled", true),
                        pushEnabled = item.optBoolean("push_enabled", true),
                    ),
                )
            }
        }
        return OfferPreferences(
            offersPushEnabled = json.optBoolean("offers_push_enabled", true),
            supportPushEnabled = json.optBoolean("support_push_enabled", true),
            items = items,
        )
    }

    /**
     * Sends a push flag for offers and one entry per tag; supportPushEnabled is not part of this
     * request, so it cannot be changed through this method.
     */
    fun updateOfferPreferences(
        accessToken: String,
        offersPushEnabled: Boolean,
        items: List<OfferTagPreference>,
    ) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject()
                    .put("code", item.code)
                    .put("show_enabled", item.showEnabled)
                    .put("push_enabled", item.pushEnabled && item.showEnabled),
            )
        }
        request(
            "PUT",
            "/v1/account/offer-preferences",
            accessToken,
            JSONObject()
                .put("offers_push_enabled", offersPushEnabled)
                .put("items", array),
        )
    }

    /**
     * Consent defaults to off when enabled is absent; version and URL become null when blank or
     * JSON null, using the same "null" text check as offers.
     */
    fun marketingConsent(accessToken: String): MarketingConsentStatus {
        val json = JSONObject(request("GET", "/v1/account/marketing-consent", accessToken).body)
        return MarketingConsentStatus(
            enabled = json.optBoolean("enabled", false),
            currentVersion = json.optString("current_version").takeIf { it.isNotBlank() && it != "null" },
            url = json.optString("url").takeIf { it.isNotBlank() && it != "null" },
        )
    }

    /**
     * The PUT reply is ignored and the state is read again with a second GET, so the result shows
     * what the server stored; failure of either call throws.
     */
    fun updateMarketingConsent(accessToken: String, enabled: Boolean): MarketingConsentStatus {
        request(
            "PUT",
            "/v1/account/marketing-consent",
            accessToken,
            JSONObject().put("enabled", enabled),
        )
        return marketingConsent(accessToken)
    }

    /**
     * The confirm flag is always true here, so any confirmation prompt has to happen before this
     * call; only a request id, a timestamp and a message with a fixed fallback come back.
     */
    fun requestAccountDeletion(accessToken: String): AccountDeletionResult {
        val json = JSONObject(
            request(
                "POST",
                "/v1/account/deletion-request",
                accessToken,
                JSONObject().put("confirm", true),
            ).body,
        )
        return AccountDeletionResult(
            requestId = json.optString("request_id"),
            requestedAt = json.optString("requested_at"),
            message = json.optString("message", "Запрос удаления зарегистрирован"),
        )
    }

}
