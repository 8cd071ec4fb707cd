/*
 * Shows a publication's detail, using the stored copy if its modified stamp matches or none is
 * expected, else fetching, showing and storing a fresh one on the IO dispatcher. A failure falls
 * back to the stored copy, or clears the reader id and shows an error.
 */
package ru.syritix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.syritix.app.data.PublicationDetail

internal suspend fun MainViewModel.openPublicationDetail(id: Int, expectedModified: String) {
    var cached: PublicationDetail? = null
    try {
        cached = withContext(Dispatchers.IO) { readPublicationDetail(id) }
        if (cached != null && (expectedModified.isBlank() || cached.modified == expectedModified)) {
            publicationDetail = cached
            return
        }
        val detail = withContext(Dispatchers.IO) { fetchPublicationDetail(id) }
        publicationDetail = detail
        withContext(Dispatchers.IO) { writePublicationDetail(detail) }
    } catch (error: Exception) {
        // Fall back to the cached copy when the fresh load fails
        cached?.let {
            publicationDetail = it
        } ?: run {
            publicationReaderId = null
            message = friendlyError(error)
        }
    } finally {
        // Runs on every exit, the early cached return included.
        isPublicationDetailLoading = false
    }
}
