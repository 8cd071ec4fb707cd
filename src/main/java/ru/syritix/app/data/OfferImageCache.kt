/*
 * Loads images by URL through three tiers: an in-memory LRU of decoded bitmaps, a disk directory
 * of raw bytes named by the URL's SHA-256 hash, and a network download capped at 16 MiB. load
 * checks memory first, then disk, then the network. Each successful decode goes into memory. Fresh
 * downloads are also written to disk, after which the directory is trimmed to 64 MiB, dropping the
 * oldest files first. Memory access is synchronized on the LruCache, while disk and network work
 * run on the calling thread, so load blocks.
 */
package ru.syritix.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.security.MessageDigest
import kotlin.math.max
import ru.syritix.app.BuildConfig

object OfferImageCache {
    private const val MAX_SINGLE_IMAGE_BYTES = 16L * 1024L * 1024L
    private const val MAX_DISK_BYTES = 64L * 1024L * 1024L
    /**
     * Budget is in kilobytes, matching sizeOf below, so 16 * 1024 means 16 MiB of bitmap pixels.
     */
    private const val MAX_MEMORY_KB = 16 * 1024

    private val memory = object : LruCache<String, Bitmap>(MAX_MEMORY_KB) {
        // Floors the cost at 1, so a 500-byte bitmap, which divides to 0, still counts as 1 KB.
        override fun sizeOf(key: String, value: Bitmap): Int = max(value.byteCount / 1024, 1)
    }

    fun peek(url: String): Bitmap? = synchronized(memory) { memory.get(url) }

    fun load(context: Context, url: String): Bitmap? {
        if (url.isBlank()) return null
        peek(url)?.let { return it }

        val cacheDir = File(context.cacheDir, "offer-images-v1").apply { mkdirs() }
        val cacheFile = File(cacheDir, sha256(url))
        if (cacheFile.isFile && cacheFile.length() > 0L) {
            BitmapFactory.decodeFile(cacheFile.absolutePath)?.let { bitmap ->
                cacheFile.setLastModified(System.currentTimeMillis())
                put(url, bitmap)
                return bitmap
            }
            // A file that fails to decode is removed so the image is fetched again.
            runCatching { cacheFile.delete() }
        }

        // Any failure here, including the size errors, timeouts or a malformed URL, ends in a null
        // result.
        val bytes = runCatching {
            val connection = (URI(url).toURL().openConnection()).apply {
                connectTimeout = 8_000
                readTimeout = 15_000
                setRequestProperty("User-Agent", "LabInfo-Android/${BuildConfig.VERSION_NAME}")
                setRequestProperty("Accept", "image/*")
            }
            val declaredLength = connection.contentLengthLong
            // A missing length is -1 and passes this check, so the counted read below still
            // enforces the cap.
            if (declaredLength > MAX_SINGLE_IMAGE_BYTES) error("image_too_large")
            connection.getInputStream().use { stream ->
                val output = ByteArrayOutputStream(
                    if (declaredLength > 0L && declaredLength <= Int.MAX_VALUE.toLong()) declaredLength.toInt() else 32_768
                )
                val buffer = ByteArray(16_384)
                var total = 0L
                while (true) {
                    val read = stream.read(buffer)
                    if (read <= 0) break
                    total += read.toLong()
                    // Counts the bytes actually read, so a wrong or absent Content-Length still
                    // stops at 16 MiB.
                    if (total > MAX_SINGLE_IMAGE_BYTES) error("image_too_large")
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        }.getOrNull() ?: return null

        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        put(url, bitmap)
        // Disk errors are swallowed here, and the bitmap is returned from memory anyway.
        runCatching {
            // Writing to a temp file and then renaming keeps a half-written file off the cache
            // name. If the rename fails, the bytes are written directly instead.
            val tmp = File(cacheDir, "${cacheFile.name}.tmp")
            tmp.writeBytes(bytes)
            if (!tmp.renameTo(cacheFile)) {
                cacheFile.writeBytes(bytes)
                tmp.delete()
            }
            prune(cacheDir)
        }
        return bitmap
    }

    private fun put(url: String, bitmap: Bitmap) {
        synchronized(memory) { memory.put(url, bitmap) }
    }

    // Deletes the least recently used files until the disk cache fits its limit.
    private fun prune(cacheDir: File) {
        val files = cacheDir.listFiles()?.filter { it.isFile && !it.name.endsWith(".tmp") }.orEmpty()
        var total = files.sumOf { it.length() }
        if (total <= MAX_DISK_BYTES) return
        files.sortedBy { it.lastModified() }.forEach { file ->
            val size = file.length()
            if (file.delete()) total -= size
            if (total <= MAX_DISK_BYTES) return
        }
    }

    /**
     * The hex digest gives a fixed-length file name with no path separators, whatever the URL
     * contains.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }
}
