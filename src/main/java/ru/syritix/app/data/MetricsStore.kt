/*
 * Keeps an installation identifier in app-private preferences. The first call creates a random
 * UUID and stores it, and later calls return the stored value.
 */
package ru.syritix.app.data

import android.content.Context
import java.util.UUID

class MetricsStore(context: Context) {
    private val prefs = context.getSharedPreferences("labinfo_metrics", Context.MODE_PRIVATE)

    fun installationId(): String {
        // A stored blank value counts as missing, so a new id replaces it.
        prefs.getString("installation_id", null)?.takeIf { it.isNotBlank() }?.let { return it }
        // apply writes in the background, so the new id is returned before the write is saved to
        // disk.
        return UUID.randomUUID().toString().also { id ->
            prefs.edit().putString("installation_id", id).apply()
        }
    }
}
