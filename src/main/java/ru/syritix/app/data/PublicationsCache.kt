/*
 * Keeps a JSON file cache of publication list pages, single publication details and one catalogue
 * status record under the app's private files directory. Each read method loads a file through
 * readJson, returns null when it is absent or unparsable, and converts it with a companion parse
 * function; each write method converts with the matching toJson function and stores it through
 * writeJson. Page entries store the catalogue version string given to writePage beside the
 * payload, and readPage hands it back unchanged so it can be compared with catalogueVersion of a
 * status. The companion converters keep no state.
 */
package ru.syritix.app.data

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class PublicationsCache(context: Context) {
    /**
     * Pairs a parsed page with the catalogue version string stored next to it; an entry without
     * that field yields an empty version.
     */
    data class CachedPage(
        val page: PublicationsPage,
        val catalogueVersion: String,
    )

    /**
     * Directories are created when the cache is built; the mkdirs results are ignored, and
     * writeJson creates the parent again before each write.
     */
    private val root = File(context.filesDir, "publications-cache").apply { mkdirs() }
    private val detailsDir = File(root, "details").apply { mkdirs() }
    private val pagesDir = File(root, "pages").apply { mkdirs() }
    /**
     * There is only one status file, so each writeStatus replaces the previous status.
     */
    private val statusFile = File(root, "status.json")

    fun readStatus(): PublicationStatus? =
        readJson(statusFile)?.let(::parseStatus)

    fun writeStatus(status: PublicationStatus) {
        writeJson(statusFile, statusToJson(status))
    }

    fun readPage(
        page: Int,
        perPage: Int,
        search: String,
        topics: Set<String>,
    ): CachedPage? {
        // The lookup goes through the same normalization as writePage, so surrounding whitespace
        // in search and the order of topics do not change which file is read.
        val entry = readJson(pageFile(page, perPage, search, topics)) ?: return null
        val version = entry.optString("catalogue_version")
        val payload = entry.optJSONObject("payload") ?: return null
        // runCatching turns a parse failure, such as a posts entry that is not an object or has no
        // integer id, into a cache miss.
        return runCatching { CachedPage(parsePage(payload), version) }.getOrNull()
    }

    fun writePage(
        page: PublicationsPage,
        search: String,
        topics: Set<String>,
        catalogueVersion: String,
    ) {
        val entry = JSONObject()
            .put("catalogue_version", catalogueVersion)
            .put("payload", pageToJson(page))
        // The key uses the page's own page and perPage fields, so a later readPage finds the entry
        // only with those same values.
        writeJson(pageFile(page.page, page.perPage, search, topics), entry)
    }

    fun readDetail(id: Int): PublicationDetail? {
        // One file per id, so writing a detail with the same id overwrites the earlier one.
        val entry = readJson(File(detailsDir, "$id.json")) ?: return null
        return runCatching { parseDetail(entry) }.getOrNull()
    }

    fun writeDetail(detail: PublicationDetail) {
        writeJson(File(detailsDir, "${detail.id}.json"), detailToJson(detail))
    }

    // Cache file name is the SHA-256 of the normalized query parameters.
    private fun pageFile(
        page: Int,
        perPage: Int,
        search: String,
        topics: Set<String>,
    ): File {
        // Example: page 2, perPage 20, search " cats " and topics {b, a} give
        // "page=2&per=20&search=cats&topics=a,b".
        val key = "page=$page&per=$perPage&search=${search.trim()}&topics=${topics.sorted().joinToString(",")}"
        return File(pagesDir, "${key.sha256()}.json")
    }

    private fun readJson(file: File): JSONObject? {
        // Returns null for a missing path or a directory; read errors and invalid JSON also become
        // null.
        if (!file.isFile) return null
        return runCatching { JSONObject(file.readText(Charsets.UTF_8)) }.getOrNull()
    }

    // Writes through a temporary file and renames it; falls back to a direct write if the rename fails.
    private fun writeJson(
        file: File,
        value: JSONObject,
    ) {
        // Every failure is swallowed, so callers get no signal that a write did not happen.
        runCatching {
            file.parentFile?.mkdirs()
            val temporary = File(file.parentFile, "${file.name}.tmp")
            temporary.writeText(value.toString(), Charsets.UTF_8)
            // renameTo reports failure by returning false rather than throwing, which is what
            // triggers the direct write.
            if (!temporary.renameTo(file)) {
                file.writeText(value.toString(), Charsets.UTF_8)
                temporary.delete()
            }
        }
    }

    private fun String.sha256(): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
        // "%02x" keeps the leading zero of each byte, so the 32-byte digest always becomes 64
        // lowercase hex characters.
        return bytes.joinToString(separator = "") {
            "%02x".format(it)
        }
    }

    companion object {
        /**
         * Example: total 120 and latestId 57 give "120|57|" followed by latestModified; a null
         * status gives an empty string.
         */
        fun catalogueVersion(status: PublicationStatus?): String =
            status?.let { "${it.total}|${it.latestId}|${it.latestModified}" }.orEmpty()

        fun pageToJson(page: PublicationsPage): JSONObject {
            val postsJson = JSONArray()
            page.items.forEach { postsJson.put(itemToJson(it)) }
            val topicsJson = JSONArray()
            page.availableTopics.forEach {
                topicsJson.put(JSONObject().put("slug", it.slug).put("name", it.name))
            }
            // The keys written here, including "per", are the ones parsePage reads back.
            return JSONObject()
                .put("posts", postsJson)
                .put("total", page.total)
                .put("total_pages", page.totalPages)
                .put("page", page.page)
                .put("per", page.perPage)
                .put("available_topics", topicsJson)
        }

        fun parsePage(root: JSONObject): PublicationsPage {
            val posts = root.optJSONArray("posts") ?: JSONArray()
            val topics = root.optJSONArray("available_topics") ?: JSONArray()
            return PublicationsPage(
                items = buildList {
                    repeat(posts.length()) { index -> add(parseItem(posts.getJSONObject(index))) }
                },
                total = root.optInt("total", 0),
                totalPages = root.optInt("total_pages", 1).coerceAtLeast(1),
                page = root.optInt("page", 1).coerceAtLeast(1),
                perPage = root.optInt("per", 20).coerceAtLeast(1),
                availableTopics = buildList {
                    repeat(topics.length()) { index ->
                        val topic = topics.getJSONObject(index)
                        val slug = topic.optString("slug")
                        val name = topic.optString("name")
                        // Topics with a blank slug or name are dropped rather than stored
                        // half-filled.
                        if (slug.isNotBlank() && name.isNotBlank()) add(PublicationTopic(slug, name))
                    }
                },
            )
        }

        fun itemToJson(item: PublicationItem): JSONObject =
            JSONObject()
                .put("id", item.id)
                .put("type", item.type)
                .put("title", item.title)
                .put("link", item.link)
                .put("date", item.date)
                .put("modified", item.modified)
                .put("thumb", item.thumb ?: "")
                .put("excerpt", item.excerptHtml)
                .put("topics", JSONArray(item.topics))

        fun parseItem(value: JSONObject): PublicationItem =
            PublicationItem(
                id = value.getInt("id"),
                type = value.optString("type"),
                title = value.optString("title"),
                link = value.optString("link"),
                date = value.optString("date"),
                modified = value.optString("modified"),
                thumb = value.optString("thumb").takeIf { it.isNotBlank() && it != "null" },
                excerptHtml = value.optString("excerpt"),
                topics = parseStringArray(value.optJSONArray("topics")),
            )

        fun detailToJson(value: PublicationDetail): JSONObject =
            JSONObject()
                .put("id", value.id)
                .put("type", value.type)
                .put("title", value.title)
                .put("link", value.link)
                .put("date", value.date)
                .put("modified", value.modified)
                .put("thumb", value.thumb ?: "")
                .put("topics", JSONArray(value.topics))
                .put("content", value.contentHtml)

        fun parseDetail(value: JSONObject): PublicationDetail =
            PublicationDetail(
                id = value.getInt("id"),
                type = value.optString("type"),
                title = value.optString("title"),
                link = value.optString("link"),
                date = value.optString("date"),
                modified = value.optString("modified"),
                thumb = value.optString("thumb").takeIf { it.isNotBlank() && it != "null" },
                topics = parseStringArray(value.optJSONArray("topics")),
                contentHtml = value.optString("content"),
            )

        fun statusToJson(value: PublicationStatus): JSONObject =
            JSONObject()
                .put("total", value.total)
                .put("latest_id", value.latestId)
                .put("latest_modified", value.latestModified)

        /**
         * Missing numbers default to 0 and a missing latest_modified becomes optString's default.
         */
        fun parseStatus(value: JSONObject): PublicationStatus =
            PublicationStatus(
                value.optInt("total", 0),
                value.optInt("latest_id", 0),
                value.optString("latest_modified"),
            )

        private fun parseStringArray(value: JSONArray?): List<String> =
            buildList {
                value?.let {
                    repeat(it.length()) { index ->
                        val entry = it.optString(index)
                        // Blank entries are skipped, and a null array yields an empty list.
                        if (entry.isNotBlank()) add(entry)
                    }
                }
            }
    }
}
