/*
 * Fetches the update manifest for this build's product and channel, then downloads the APK it
 * names and checks it. Both requests go through the private get helper. fetchManifest sends the
 * installed version code and turns the JSON reply into an UpdateManifest. downloadAndVerify takes
 * that manifest, writes the APK into the cache and compares its SHA-256 with the manifest's value.
 * Both suspend functions run their blocking work on Dispatchers.IO, and any non-2xx reply surfaces
 * from get as ApiException.
 */
package ru.syritix.app.data

import android.app.Application
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.syritix.app.BuildConfig

/**
 * Client of the update server: the channel's manifest and its APK, checked against the manifest's
 * SHA-256 before anything may install it.
 */
class UpdateClient(private val baseUrl: String = BuildConfig.UPDATE_BASE_URL) {
    /**
     * The reply must hold version_code, apk_url and sha256, or getInt/getString throws
     * JSONException; version_name and notes fall back to empty strings and mandatory to false.
     */
    suspend fun fetchManifest(): UpdateManifest = withContext(Dispatchers.IO) {
        // Product and channel are URL-encoded, while the version code is an Int and goes in as
        // digits.
        val query = "product=${enc(BuildConfig.UPDATE_PRODUCT)}&channel=${enc(BuildConfig.UPDATE_CHANNEL)}" +
            "&version_code=${BuildConfig.VERSION_CODE}"
        val json = JSONObject(String(get("$baseUrl/manifest?$query"), Charsets.UTF_8))
        UpdateManifest(
            versionCode = json.getInt("version_code"),
            versionName = json.optString("version_name"),
            apkUrl = json.getString("apk_url"),
            sha256 = json.getString("sha256"),
            mandatory = json.optBoolean("mandatory", false),
            notes = json.optString("notes"),
        )
    }

    /**
     * Saves the APK under cache/updates (shared through the FileProvider); a file whose SHA-256
     * differs from the manifest's is deleted and reported as an error.
     */
    suspend fun downloadAndVerify(app: Application, manifest: UpdateManifest): File = withContext(Dispatchers.IO) {
        val bytes = get(manifest.apkUrl)
        // The name carries the version code: version 42 goes to cache/updates/labinfo-42.apk, and
        // a repeat download of the same version overwrites it.
        val file = File(File(app.cacheDir, "updates").apply { mkdirs() }, "labinfo-${manifest.versionCode}.apk")
        file.writeBytes(bytes)
        // Each byte becomes two lowercase hex digits, giving 64 characters; the comparison ignores
        // case, so an uppercase sha256 still matches.
        val actual = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (!actual.equals(manifest.sha256, ignoreCase = true)) {
            file.delete()
            throw IllegalStateException("Файл обновления повреждён: контрольная сумма не совпадает")
        }
        file
    }

    /**
     * This is a blocking request with a 10 s connect limit and a 60 s read limit, and the cast
     * means a non-HTTPS URL fails with ClassCastException.
     */
    private fun get(url: String): ByteArray {
        val connection = (URI(url).toURL().openConnection() as HttpsURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 60_000
            setRequestProperty("User-Agent", "LabInfo-Android/${BuildConfig.VERSION_NAME}")
        }
        val status = connection.responseCode
        // On an error status the error stream is read instead; if that is null, the body is taken
        // as empty.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
        connection.disconnect()
        if (status !in 200..299) {
            // A JSON body with a non-blank detail becomes the message; otherwise, for example on a
            // 503 with an HTML body, the generic text with the status is used.
            val detail = runCatching { JSONObject(String(bytes, Charsets.UTF_8)).optString("detail") }.getOrNull()
            throw ApiException(status, detail?.ifBlank { null } ?: "Ошибка сервера обновлений ($status)")
        }
        return bytes
    }

    private fun enc(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
}
