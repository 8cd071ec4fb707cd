/*
 * Wraps a JSON-over-HTTPS backend covering sign-in, token refresh, the user profile, the news
 * feed, per-source and per-group settings, and push registration. Each public method builds a path
 * and an optional JSON body and hands them to the private request helper. That helper opens the
 * connection, adds a bearer header when a token is given, and either returns the raw text or
 * throws ApiException for any non-2xx status. The public methods then parse the text with org.json
 * into result types, filling absent fields with defaults. No state is kept between calls beyond
 * baseUrl, and every call blocks the calling thread on network I/O.
 */
package ru.syritix.app.data

import java.net.URI
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject
import ru.syritix.app.BuildConfig

/**
 * Paths are joined to baseUrl by plain string concatenation, so baseUrl should have no trailing
 * slash. With the default value, "/me" becomes ".../api/me".
 */
class ApiClient(
    private val baseUrl: String = "https://app.news.example/api",
) {
    /**
     * Sends the credentials along with fixed device_name and client_type values. getString throws
     * JSONException when access_token, refresh_token or user is missing. The two lifetimes fall
     * back to 1800 and 60*60*24*30 = 2,592,000.
     */
    fun login(username: String, password: String): LoginResult {
        val response = request(
            method = "POST",
            path = "/auth/login",
            body = JSONObject()
                .put("username", username)
                .put("password", password)
                .put("device_name", "news.example Android")
                .put("client_type", "android")
        )
        val json = JSONObject(response.body)
        return LoginResult(
            accessToken = json.getString("access_token"),
            refreshToken = json.getString("refresh_token"),
            accessExpiresIn = json.optInt("access_expires_in", 1800),
            refreshExpiresIn = json.optInt("refresh_expires_in", 60 * 60 * 24 * 30),
            user = parseUser(json.getJSONObject("user")),
        )
    }

    /**
     * Trades the given token for this backend's token pair. The response is parsed exactly as in
     * login, so any change to LoginResult parsing must be made in both places.
     */
    fun exchangeIdentity(identityAccessToken: String): LoginResult {
        val response = request(
            method = "POST",
            path = "/auth/identity/exchange",
            body = JSONObject().put("access_token", identityAccessToken)
        )
        val json = JSONObject(response.body)
        return LoginResult(
            accessToken = json.getString("access_token"),
            refreshToken = json.getString("refresh_token"),
            accessExpiresIn = json.optInt("access_expires_in", 1800),
            refreshExpiresIn = json.optInt("refresh_expires_in", 60 * 60 * 24 * 30),
            user = parseUser(json.getJSONObject("user")),
        )
    }

    /**
     * The response carries a new refresh token as well as a new access token. Unlike the login
     * calls, no user object is read.
     */
    fun refresh(refreshToken: String): RefreshResult {
        val response = request(
            method = "POST",
            path = "/auth/refresh",
            body = JSONObject().put("refresh_token", refreshToken)
        )
        val json = JSONObject(response.body)
        return RefreshResult(
            accessToken = json.getString("access_token"),
            refreshToken = json.getString("refresh_token"),
            accessExpiresIn = json.optInt("access_expires_in", 1800),
            refreshExpiresIn = json.optInt("refresh_expires_in", 60 * 60 * 24 * 30),
        )
    }

    /**
     * Needs a token. A non-2xx status surfaces as ApiException before any parsing happens.
     */
    fun me(accessToken: String): UserInfo =
        parseUser(JSONObject(request("GET", "/me", accessToken = accessToken).body))

    fun logout(accessToken: String) {
        // The empty JSON object makes request send a body with a Content-Type header. The response
        // text is ignored.
        request("POST", "/auth/logout", accessToken = accessToken, body = JSONObject())
    }

    /**
     * The token may be null or blank, in which case no Authorization header is sent. A missing
     * "items" array yields an empty list.
     */
    fun sources(accessToken: String?): List<SourceItem> {
        val json = JSONObject(request("GET", "/news/sources", accessToken = accessToken).body)
        val array = json.optJSONArray("items") ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    SourceItem(
                        id = item.getInt("id"),
                        code = item.optString("code"),
                        name = item.optString("name"),
                        siteUrl = item.optString("site_url").takeIf { it.isNotBlank() && it != "null" },
                        groupCode = item.optString("group_code", "other").ifBlank { "other" },
                        groupName = item.optString("group_name", "Прочее").ifBlank { "Прочее" },
                        groupOrder = item.optInt("group_order", 100),
                        legalNotice = item.optString("legal_notice").takeIf { it.isNotBlank() && it != "null" },
                        showInFeed = item.optBoolean("show_in_feed", true),
                        pushEnabled = item.optBoolean("push_enabled", false),
                        groupShowInFeed = item.optBoolean("group_show_in_feed", true),
                        groupPushEnabled = item.optBoolean("group_push_enabled", false),
                        colorHex = item.optString("color_hex").takeIf { it.isNotBlank() && it != "null" },
                    )
                )
            }
        }
    }

    /**
     * Any missing count becomes 0 through optInt.
     */
    fun stats(accessToken: String?): NewsStats {
        val json = JSONObject(request("GET", "/news/stats", accessToken = accessToken).body)
        return NewsStats(
            unreadCount = json.optInt("unread_count"),
            favoriteCount = json.optInt("favorite_count"),
            totalCount = json.optInt("total_count"),
        )
    }

    fun news(
        accessToken: String?,
        mode: String,
        sort: String = "discovered",
        query: String = "",
        sourceIds: Set<Int> = emptySet(),
        dateFrom: String = "",
        dateTo: String = "",
        offset: Int = 0,
        limit: Int = 100,
    ): NewsPage {
        // mode and sort are free text, so they are URL-encoded. offset and limit are Ints and need
        // no encoding.
        val params = mutableListOf(
            "mode=${enc(mode)}",
            "sort=${enc(sort)}",
            "offset=$offset",
            "limit=$limit",
        )
        if (query.isNotBlank()) params += "q=${enc(query)}"
        // Sorting makes the same set always produce the same URL. For example, {7, 3} gives
        // "source_ids=3&source_ids=7". An empty set adds nothing.
        sourceIds.sorted().forEach { params += "source_ids=$it" }
        if (dateFrom.isNotBlank()) params += "date_from=${enc(dateFrom)}"
        if (dateTo.isNotBlank()) params += "date_to=${enc(dateTo)}"

        // For example, mode "all" with every other argument left at its default requests
        // "/news?mode=all&sort=discovered&offset=0&limit=100".
        val json = JSONObject(request("GET", "/news?${params.joinToString("&")}", accessToken = accessToken).body)
        val array = json.optJSONArray("items") ?: JSONArray()
        val items = buildList {
            for (index in 0 until array.length()) {
                add(parseNews(array.getJSONObject(index)))
            }
        }
        // The page echoes the server's values for mode, sort, limit and offset, falling back to
        // the arguments that were sent.
        return NewsPage(
            mode = json.optString("mode", mode),
            sort = json.optString("sort", sort),
            limit = json.optInt("limit", limit),
            offset = json.optInt("offset", offset),
            items = items,
        )
    }

    fun setRead(accessToken: String, newsId: Int, value: Boolean) {
        request("PATCH", "/news/$newsId/read", accessToken = accessToken, body = JSONObject().put("value", value))
    }

    fun setFavorite(accessToken: String, newsId: Int, value: Boolean) {
        request("PATCH", "/news/$newsId/favorite", accessToken = accessToken, body = JSONObject().put("value", value))
    }

    /**
     * Only show_in_feed goes in the body. setSourcePushEnabled uses the same path but sends only
     * push_enabled.
     */
    fun setSourceShowInFeed(accessToken: String, sourceId: Int, value: Boolean) {
        request(
            method = "PATCH",
            path = "/news/sources/$sourceId/settings",
            accessToken = accessToken,
            body = JSONObject().put("show_in_feed", value)
        )
    }

    fun setSourcePushEnabled(accessToken: String, sourceId: Int, value: Boolean) {
        request(
            method = "PATCH",
            path = "/news/sources/$sourceId/settings",
            accessToken = accessToken,
            body = JSONObject().put("push_enabled", value)
        )
    }

    /**
     * The group code is encoded because it is a path segment. For example, "a/b" is sent as
     * "a%2Fb".
     */
    fun setGroupShowInFeed(accessToken: String, groupCode: String, value: Boolean) {
        request(
            method = "PATCH",
            path = "/news/groups/${enc(groupCode)}/settings",
            accessToken = accessToken,
            body = JSONObject().put("show_in_feed", value)
        )
    }

    fun setGroupPushEnabled(accessToken: String, groupCode: String, value: Boolean) {
        request(
            method = "PATCH",
            path = "/news/groups/${enc(groupCode)}/settings",
            accessToken = accessToken,
            body = JSONObject().put("push_enabled", value)
        )
    }

    /**
     * When a field is missing, enabled echoes the request, and deviceRegistered is assumed true
     * only when installationId is non-blank.
     */
    fun registerPush(accessToken: String, installationId: String, enabled: Boolean): PushStatus {
        val json = JSONObject(request(
            method = "POST",
            path = "/push/register",
            accessToken = accessToken,
            body = JSONObject()
                .put("installation_id", installationId)
                .put("enabled", enabled)
        ).body)
        return PushStatus(
            enabled = json.optBoolean("enabled", enabled),
            deviceRegistered = json.optBoolean("device_registered", installationId.isNotBlank()),
            serverConfigured = json.optBoolean("server_configured", false),
            targetType = json.optString("target_type", "fid"),
        )
    }

    /**
     * Unlike registerPush, every missing boolean here defaults to false.
     */
    fun pushStatus(accessToken: String): PushStatus {
        val json = JSONObject(request("GET", "/push/status", accessToken = accessToken).body)
        return PushStatus(
            enabled = json.optBoolean("enabled", false),
            deviceRegistered = json.optBoolean("device_registered", false),
            serverConfigured = json.optBoolean("server_configured", false),
            targetType = json.optString("target_type", "fid"),
        )
    }

    fun testPush(accessToken: String) {
        request("POST", "/push/test", accessToken = accessToken, body = JSONObject())
    }

    /**
     * status is stored, but the callers in this class read only body.
     */
    private data class Response(
        val status: Int,
        val body: String,
    )

    /**
     * This is the single I/O path for every endpoint. It returns the body text for statuses
     * 200..299 and throws ApiException for all others.
     */
    private fun request(
        method: String,
        path: String,
        accessToken: String? = null,
        body: JSONObject? = null,
    ): Response {
        val url = baseUrl + path
        /**
         * URI() throws URISyntaxException on illegal characters, which is why query values are
         * encoded first. The cast fails with ClassCastException if baseUrl is not https.
         */
        val connection = (URI(url).toURL().openConnection() as HttpsURLConnection).apply {
            requestMethod = method
            // The connection may take up to 10 seconds to open. Each later read may wait up to 25
            // seconds.
            connectTimeout = 10_000
            readTimeout = 25_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "LabInfo-Android/${BuildConfig.VERSION_NAME}")
            // A null or blank token sends no Authorization header, which leaves access decisions
            // to the server.
            if (!accessToken.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $accessToken")
            }
            if (body != null) {
                // doOutput must be set before outputStream is fetched. Writing the body inside
                // apply sends it before responseCode is read, and use closes the stream.
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
        }

        /**
         * Reading responseCode performs the exchange when no body was written, and it blocks until
         * headers arrive.
         */
        val status = connection.responseCode
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        /**
         * errorStream can be null when the server sends no body. The safe call plus orEmpty then
         * gives "".
         */
        val text = stream?.use { it.bufferedReader(Charsets.UTF_8).readText() }.orEmpty()
        connection.disconnect()

        if (status !in 200..299) {
            // runCatching absorbs a body that is empty or not JSON. The fallback message then
            // carries the numeric status, for example 502.
            val detail = runCatching {
                JSONObject(text).optString("detail").takeIf { it.isNotBlank() }
            }.getOrNull() ?: "Ошибка сервера ($status)"
            throw ApiException(status, detail)
        }

        return Response(status, text)
    }

    /**
     * id is required and throws if missing. role defaults to "user".
     */
    private fun parseUser(x: JSONObject): UserInfo = UserInfo(
        id = x.getInt("id"),
        identitySubject = x.optString("identity_subject"),
        displayName = x.optString("display_name"),
        role = x.optString("role", "user"),
    )

    /**
     * Only id is required. sourceId defaults to 0, and isRead and isFavorite default to false.
     */
    private fun parseNews(x: JSONObject): NewsItem = NewsItem(
        id = x.getInt("id"),
        title = x.optString("title"),
        summary = x.optString("summary").takeIf { it.isNotBlank() && it != "null" },
        sourceUrl = x.optString("source_url"),
        publishedAt = x.optString("published_at").takeIf { it.isNotBlank() && it != "null" },
        publishedDate = x.optString("published_date").takeIf { it.isNotBlank() && it != "null" },
        discoveredAt = x.optString("discovered_at"),
        sourceId = x.optInt("source_id"),
        sourceCode = x.optString("source_code"),
        sourceName = x.optString("source_name"),
        sourceGroupCode = x.optString("source_group_code", "other").ifBlank { "other" },
        sourceGroupName = x.optString("source_group_name", "Прочее").ifBlank { "Прочее" },
        sourceLegalNotice = x.optString("source_legal_notice").takeIf { it.isNotBlank() && it != "null" },
        isRead = x.optBoolean("is_read"),
        isFavorite = x.optBoolean("is_favorite"),
        sourceColor = x.optString("source_color").takeIf { it.isNotBlank() && it != "null" },
    )

    /**
     * This is form encoding in UTF-8, so a space becomes "+" rather than "%20".
     */
    private fun enc(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
}
