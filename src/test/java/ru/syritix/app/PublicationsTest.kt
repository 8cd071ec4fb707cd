/*
 * Tests publication loading in MainViewModel against StandInRule.server, whose list GETs are
 * counted to show when a cached page is reused. The first test covers the status-checked first
 * page, paging, unread marks and the detail cache. The second covers search, topic filters and a
 * topic page shared from cache. Edits to the server content are undone in finally.
 */
package ru.syritix.app

import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class PublicationsTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    /**
     * lazy builds the view model on first use inside a test, after StandInRule is applied.
     */
    private val vm by lazy { MainViewModel(app()) }
    private val pubs get() = StandInRule.server.content().getJSONArray("publications")
    private fun gets() = StandInRule.server.requests().count { it == "GET /wp-json/labinfo/v1/publications" }
    private fun load(call: () -> Unit): List<Int> {
        call()
        awaitMain { !vm.publicationsLoading }
        return vm.publications.map { it.id }
    }

    @Test
    fun firstPageCachedByStatusThenMoreUnreadAndDetail() {
        val first = pubs.getJSONObject(0)
        val modified = first.getString("modified")
        try {
            assertEquals(20, load(vm::loadPublications).size)
            assertTrue(vm.publicationUnreadIds.isEmpty())
            // With the status unchanged, the second load is answered from cache and makes no new
            // list GET.
            var n = gets()
            load(vm::loadPublications)
            assertEquals(n, gets())
            // A changed modified stamp changes the status, so the next load fetches once more.
            first.put("modified", "2026-12-16T00:00:00Z")
            load(vm::loadPublications)
            assertEquals(n + 1, gets())
            // Further pages bring the total to all 22 items on the server.
            assertEquals(22, load(vm::loadMorePublications).size)

            pubs.put(JSONObject("""{"id":523,"type":"post","title":"N","date":"2026-12-16T09:00:00Z","modified":"2026-12-16T09:00:00Z","content":"<p>x</p>"}"""))
            // The new item is the newest, so it leads the list and is the only unread one.
            assertEquals(523, load(vm::loadPublications)[0])
            assertEquals(setOf(523), vm.publicationUnreadIds)
            vm.openPublication(523)
            assertTrue(vm.publicationUnreadIds.isEmpty())
            awaitMain { !vm.isPublicationDetailLoading }
            val detail = vm.publicationDetail!!
            assertEquals("<p>x</p>", detail.contentHtml)
            assertEquals(detail, vm.publicationsCache.readDetail(523))

            // A changed copy is refetched; the server failing for it leaves the cached copy, quietly.
            vm.publicationsCache.writeDetail(detail.copy(modified = "old"))
            // Index 22 is item 523, so the server can no longer supply it.
            pubs.remove(22)
            vm.openPublication(523)
            awaitMain { !vm.isPublicationDetailLoading }
            assertEquals("old", vm.publicationDetail?.modified)
            assertNull(vm.message)
        } finally {
            first.put("modified", modified)
            while (pubs.length() > 22) pubs.remove(22)
        }
    }

    @Test
    fun searchAndTopicsFilterAndTopicOrderSharesCachedPage() {
        load(vm::loadPublications)
        // Surrounding spaces and case are ignored, and 509 alone matches.
        assertEquals(listOf(509), load { vm.updatePublicationsSearchQuery(" ВАЛИДАЦИЯ ") })
        // Typing on cancels the load of the cleared query, which then ends without showing its cached page.
        val statusGets = { StandInRule.server.requests().count { it == "GET /wp-json/labinfo/v1/publications/status" } }
        val n0 = statusGets()
        vm.updatePublicationsSearchQuery("")
        awaitMain { statusGets() > n0 }
        vm.updatePublicationsSearchQuery(" ВАЛИДАЦИЯ ")
        // Real time passes and the main looper is drained, so the cancelled load can finish and
        // post whatever it posts.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(509), vm.publications.map { it.id })
        assertEquals(20, load { vm.updatePublicationsSearchQuery("") }.size)
        val events = load { vm.togglePublicationTopic("events") }
        // These are the seven items tagged events, in descending id order.
        assertEquals(listOf(520, 517, 514, 512, 509, 506, 503), events)
        assertEquals(15, load { vm.togglePublicationTopic("methods") }.size)
        val n = gets()
        assertEquals(20, load(vm::clearPublicationTopics).size)
        load { vm.togglePublicationTopic("methods") }
        assertEquals(15, load { vm.togglePublicationTopic("events") }.size)
        // Counting from n: clearing serves the cached first page, methods alone costs one GET, and
        // methods plus events, picked in reverse order, reuses the page fetched earlier, for a
        // total of n + 1.
        assertEquals(n + 1, gets())
    }
}
