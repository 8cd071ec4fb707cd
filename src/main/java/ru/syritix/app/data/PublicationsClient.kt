/*
 * Fetches publication data from a JSON API over HTTPS and maps it into the package's data classes.
 * Each public method (list, status, detail) builds a path and passes it to get, which returns the
 * raw body or throws ApiException for any non-2xx code. The body is then parsed with org.json,
 * mostly through opt* reads, so missing fields become defaults rather than errors. parseItem maps
 * list cards, and parseStringArray normalises topic arrays for both list and detail; the only
 * state kept between calls is baseUrl.
 */
package ru.syritix.app.data

import java.net.URI
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject
import ru.syritix.app.BuildConfig

/** Android-клиент публичного WordPress API публикаций. */
class PublicationsClient(
    /** Адрес API публикаций. */
    private val baseUrl: String = "https://news-site.example/wp-json/labinfo/v1"
) {
    /** Считывает публичный JSON с сервера и понятно отображает HTTP-ошибки. */
    private fun get(path: String): String {
        val url = URI("$baseUrl$path").toURL()
        val connection = (url.openConnection() as HttpsURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "LabInfo-Android/${BuildConfig.VERSION_NAME}")
        }
        val code = connection.responseCode
        // Error responses carry their body on errorStream rather than inputStream, and either may
        // be null, which orEmpty turns into an empty body.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // The connection is closed only after the body has been fully read, so an error message
        // can still be parsed below.
        connection.disconnect()
        if (code !in 200..299) {
            // A body that is not JSON makes JSONObject throw, and runCatching turns that into an
            // empty message; any blank message then falls back to a text that includes the status
            // code, such as 404.
            val message = runCatching { JSONObject(body).optString("message") }
                .getOrDefault("")
                .ifBlank { "Ошибка WordPress API ($code)" }
            throw ApiException(code, message)
        }
        return body
    }

    /** Загружает страницу публикаций с поиском и фильтром по темам. */
    fun list(
        page: Int = 1,
        perPage: Int = 20,
        search: String = "",
        topics: Set<String> = emptySet()
    ): PublicationsPage {
        // Values are clamped before sending, so page 0 becomes 1 and perPage 500 becomes 100.
        // Topics are sorted so the same set always gives the same query; for example, {b, a} gives
        // topics=a%2Cb, since the comma is encoded too.
        val query = buildList {
            add("page=${page.coerceAtLeast(1)}")
            add("per_page=${perPage.coerceIn(1, 100)}")
            if (search.isNotBlank()) add("search=${search.trim().urlEncode()}")
            if (topics.isNotEmpty()) add("topics=${topics.sorted().joinToString(",").urlEncode()}")
        }.joinToString("&")

        // Missing arrays become empty ones, so a response without posts yields an empty page
        // rather than an error.
        val json = JSONObject(get("/publications?$query"))
        val postsJson = json.optJSONArray("posts") ?: JSONArray()
        val topicsJson = json.optJSONArray("available_topics") ?: JSONArray()

        val items = mutableListOf<PublicationItem>()
        // parseItem reads id with getInt, so a single card without a usable id makes the whole
        // page fail.
        for (i in 0 until postsJson.length()) {
            items += parseItem(postsJson.getJSONObject(i))
        }

        // Server values take precedence over the requested ones, and totalPages, page and perPage
        // are floored at 1, so an empty result still reports one page.
        return PublicationsPage(
            items = items,
            total = json.optInt("total", 0),
            totalPages = json.optInt("total_pages", 1).coerceAtLeast(1),
            page = json.optInt("page", page).coerceAtLeast(1),
            perPage = json.optInt("per_page", perPage).coerceAtLeast(1),
            availableTopics = buildList {
                // A missing slug or name is read as an empty string and is then dropped by the
                // filter below.
                for (i in 0 until topicsJson.length()) {
                    val item = topicsJson.getJSONObject(i)
                    add(PublicationTopic(item.optString("slug"), item.optString("name")))
                }
            }.filter { it.slug.isNotBlank() && it.name.isNotBlank() }
        )
    }

    /** Возвращает облегчённую сводку без полного списка публикаций. */
    fun status(): PublicationStatus {
        // When the server omits them, latestId defaults to 0 and latestModified to an empty
        // string.
        val json = JSONObject(get("/publications/status"))
        return PublicationStatus(
            total = json.optInt("total", 0),
            latestId = json.optInt("latest_id", 0),
            latestModified = json.optString("latest_modified")
        )
    }

    /** Загружает полный content одной публикации. */
    fun detail(id: Int): PublicationDetail {
        val json = JSONObject(get("/publications/$id"))
        return PublicationDetail(
            id = json.getInt("id"),
            type = json.optString("type"),
            title = json.optString("title"),
            link = json.optString("link"),
            date = json.optString("date"),
            modified = json.optString("modified"),
            thumb = json.optString("thumb").takeIf { it.isNotBlank() && it != "null" },
            topics = parseStringArray(json.optJSONArray("topics")),
            contentHtml = json.optString("content")
        )
    }

    /** Преобразует одну карточку списка в модель публикации. */
    private fun parseItem(json: JSONObject): PublicationItem = PublicationItem(
        id = json.getInt("id"),
        type = json.optString("type"),
        title = json.optString("title"),
        link = json.optString("link"),
        date = json.optString("date"),
        modified = json.optString("modified"),
        thumb = json.optString("thumb").takeIf { it.isNotBlank() && it != "null" },
        excerptHtml = json.optString("excerpt"),
        topics = parseStringArray(json.optJSONArray("topics"))
    )

    /** Безопасно преобразует JSON-массив строк в неизменяемый список Kotlin, пропуская пустые строки. */
    private fun parseStringArray(array: JSONArray?): List<String> = buildList {
        if (array != null) for (i in 0 until array.length()) {
            // optString returns an empty string for missing entries, so blank and missing elements
            // are both skipped.
            array.optString(i).takeIf { it.isNotBlank() }?.let(::add)
        }
    }

    /** Экранирует значение для передачи в query-параметре. */
    private fun String.urlEncode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
}
