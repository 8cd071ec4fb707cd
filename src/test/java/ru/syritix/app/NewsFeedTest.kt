/*
 * Tests the news feed in MainViewModel and on screen. For a guest it covers search, date presets,
 * the source filter and a stored sort; when signed in, favourites, NEW mode and the reader. It
 * also covers the bottom-bar collector, and compact cards with the reader in the UI. The ids
 * helper brackets each action between waits for loading to end and returns the feed ids.
 */
package ru.syritix.app

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.syritix.app.ui.AutoHideBottomBarCollector

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class NewsFeedTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waiting before act keeps the action from overlapping the initial load, and waiting after it
     * lets the load that act started finish. If act starts no load, the second wait passes at
     * once.
     */
    private fun MainViewModel.ids(act: MainViewModel.() -> Unit = {}): List<Int> {
        awaitMain { !newsLoading }
        act()
        awaitMain { !newsLoading }
        return feedItems.map { it.id }
    }

    @Test
    fun guestFeedLoadsSearchesFiltersAndKeepsSort() {
        val vm = MainViewModel(app())
        val all = vm.ids()
        assertTrue(all.size > 4 && vm.sources.size >= 4 && vm.newsStats!!.totalCount == all.size)
        assertEquals(listOf(102), vm.ids { updateSearchQuery("ферритин") })
        vm.ids { updateSearchQuery("") }
        val today = LocalDate.now()
        // Each preset's range is read in enum order: ALL has empty bounds, and the others run from
        // 7 days or 1 month back to today, as ISO dates.
        val ranges = DatePreset.entries.map { vm.datePreset = it; vm.dateRange() }
        assertEquals(listOf("" to "", "${today.minusDays(7)}" to "$today", "${today.minusMonths(1)}" to "$today"), ranges)
        vm.ids { selectDatePreset(DatePreset.WEEK) }
        // take(10) keeps the date part of discoveredAt, and ISO dates compare as strings in date
        // order.
        assertTrue(vm.news.size < all.size && vm.news.all { it.discoveredAt.take(10) >= ranges[1].first })
        vm.ids { selectDatePreset(DatePreset.ALL) }
        vm.ids { toggleSource(3) }
        assertTrue(vm.news.isNotEmpty() && vm.news.all { it.sourceId == 3 })
        assertEquals(all, vm.ids { clearSources() })
        vm.ids { selectNewsSort(NewsSort.PUBLISHED) }
        // A new view model starts with the sort that the first one chose, so the choice is stored.
        val vm2 = MainViewModel(app())
        assertEquals(NewsSort.PUBLISHED, vm2.newsSort)
        val published = vm2.ids()
        // The expected order is newest first by publishedAt, falling back to discoveredAt;
        // assertNotEquals shows that this differs from the default order.
        assertEquals(vm.news.sortedByDescending { it.publishedAt ?: it.discoveredAt }.map { it.id }, published)
        assertNotEquals(all, published)
    }

    @Test
    fun signedInModesAndReader() {
        val vm = MainViewModel(app())
        signIn(vm)
        vm.toggleFavorite(101)
        awaitMain { vm.news.first { it.id == 101 }.isFavorite }
        assertEquals(listOf(101), vm.ids { selectNewsMode(NewsMode.FAVORITES) })
        val id = vm.ids { selectNewsMode(NewsMode.NEW) }[0]
        vm.openReader(0)
        awaitMain { vm.news[0].isRead }
        // The reload drops the read item from NEW; the reader keeps showing it.
        assertFalse(id in vm.ids { loadNews() })
        assertEquals(id, vm.readerItem?.id)
        vm.closeReader()
        assertNull(vm.readerItem)
        assertTrue(id in vm.ids { selectNewsMode(NewsMode.ALL) })
    }

    @Test
    fun bottomBarHidesOnScrollDown() = runBlocking {
        val vm = MainViewModel(app())
        val c = AutoHideBottomBarCollector(null, vm, Ref.IntRef(), Ref.IntRef())
        val moves = listOf(3 to 100, 3 to 104, 3 to 97, 3 to 101, 3 to 110, 2 to 500, 4 to 0, 0 to 10, 0 to 20, 0 to 30)
        val shown = moves.map { c.emit(it); if (vm.bottomBarVisible) 'T' else 'F' }.joinToString("")
        // Each letter is the bar state after one move. Going from 97 to 101 keeps the bar shown,
        // but 101 to 110 hides it. The first number dropping from 3 to 2 shows it. At 0, the moves
        // to 10 and 20 keep it shown, while 30 hides it.
        assertEquals("FFTTFTFTTF", shown)
        // With auto-hide switched off, even a downward move leaves the bar visible.
        vm.updateAutoHideBottomBar(false)
        c.emit(9 to 0)
        assertTrue(vm.bottomBarVisible)
    }

    @Test
    fun feedScreenShowsNewsCompactAndReader() {
        compose.mainClock.advanceTimeBy(7_500)
        compose.waitForText("Принимаю")
        compose.onNodeWithText("Принимаю").performClick()
        compose.waitForText("Продолжить без входа")
        compose.onNodeWithText("Продолжить без входа").performClick()
        val title = "Опубликован проект правил лабораторной практики"
        val summary = "Проект открыт для обсуждения до конца января."
        compose.waitForText(summary)
        compose.onNodeWithText("Компактно").performClick()
        compose.onNodeWithText(summary).assertDoesNotExist()
        compose.onNodeWithText(title).performClick()
        compose.onNodeWithText("Открыть оригинал").performClick()
        // Robolectric records the started activity, and its data is the item's original URL.
        assertEquals("https://source1.example/news/101", shadowOf(app()).nextStartedActivity.dataString)
        compose.onNodeWithText("Закрыть").performClick()
        compose.onNodeWithText("Открыть оригинал").assertDoesNotExist()
        compose.onNodeWithText(title).assertIsDisplayed()
    }
}
