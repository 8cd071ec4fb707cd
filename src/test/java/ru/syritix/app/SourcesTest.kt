/*
 * Tests sources and groups in MainViewModel. It covers badges for newly appearing sources and
 * group ordering. It covers hiding sources or groups on the device for a guest and on the server
 * when signed in. It also covers colour overrides, in-app notifications, and the sources pages on
 * a short screen.
 */
package ru.syritix.app

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.syritix.app.push.PushEvent

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class SourcesTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits until sources are known and the feed load has ended.
     */
    private fun loaded() = MainViewModel(app()).also { vm -> awaitMain { vm.sources.isNotEmpty() && !vm.newsLoading } }

    /**
     * first throws if no group has that code.
     */
    private fun MainViewModel.group(code: String) = sourceGroups.first { it.code == code }

    @Test
    fun newSourceBadgeGroupOrderAndDetailsNavigation() {
        val vm = loaded()
        assertTrue(vm.newSourceIds.isEmpty())
        val c = StandInRule.server.content()
        val groups = c.getJSONArray("groups")
        val sources = c.getJSONArray("sources")
        try {
            // Copies are changed and put in place, so the originals can be restored in finally.
            c.put("groups", JSONArray(groups.toString()).put(JSONObject("""{"code":"a","name":"архив","order":10}""")))
            c.put("sources", JSONArray(sources.toString())
                .put(JSONObject("""{"id":90,"code":"g","name":"Гамма","group_code":"a"}"""))
                .put(JSONObject("""{"id":91,"code":"b","name":"бета","group_code":"a"}""")))
            vm.loadNews()
            awaitMain { !vm.newsLoading }
        } finally {
            c.put("groups", groups)
            c.put("sources", sources)
        }
        // Group a comes first, and inside it 91 (code b, бета) precedes 90 (code g, Гамма).
        assertEquals(
            listOf("a" to listOf(91, 90), "official" to listOf(2, 1), "media" to listOf(3, 4)),
            vm.sourceGroups.map { g -> g.code to g.sources.map { it.id } },
        )
        // Both added sources are marked new after the reload.
        assertEquals(setOf(90, 91), vm.newSourceIds)
        // Opening a source's details clears its new mark, while 90, not yet opened, keeps it.
        vm.openSourcesDraft(91)
        assertEquals(ProfilePage.SOURCE_DETAILS to 91, vm.profilePage to vm.selectedSourceId)
        assertFalse(vm.isSourceNew(91))
        assertTrue(vm.isSourceNew(90))
        vm.profileBack()
        assertEquals(ProfilePage.SOURCES, vm.profilePage)
        vm.hideBottomBar()
        // Opening settings from here switches to the profile section and shows the bar that was
        // hidden.
        vm.openSourceSettings(90)
        assertEquals(MainSection.PROFILE to ProfilePage.SOURCE_DETAILS, vm.section to vm.profilePage)
        assertTrue(vm.bottomBarVisible)
        assertFalse(vm.isSourceNew(90))
    }

    @Test
    fun guestHidesSourcesAndGroupsOnDevice() {
        val vm = loaded()
        val src = vm.sources.first { it.id == 3 }
        vm.updateSourceShowInFeed(src, false)
        assertFalse(vm.sourceShowInFeed(src))
        // For a guest the filter is applied on the device: news still holds source 3, and only
        // feedItems drops it.
        assertTrue(vm.feedItems.none { it.sourceId == 3 } && vm.news.any { it.sourceId == 3 })
        // A new view model keeps the hidden source.
        val vm2 = loaded()
        assertTrue(vm2.feedItems.none { it.sourceId == 3 })
        vm2.updateGroupShowInFeed(vm2.group("official"), false)
        // With source 3 hidden and the official group off, only source 4 is left.
        assertEquals(listOf(4), vm2.feedItems.map { it.sourceId }.distinct())
        assertFalse(vm2.group("official").showInFeed)
        assertTrue(vm2.group("media").showInFeed)
    }

    @Test
    fun signedInFeedSettingsGoToServer() {
        val vm = MainViewModel(app())
        signIn(vm)
        vm.updateSourceShowInFeed(vm.sources.first { it.id == 3 }, false)
        awaitMain { !vm.sources.first { it.id == 3 }.showInFeed && !vm.newsLoading }
        vm.updateGroupShowInFeed(vm.group("official"), false)
        awaitMain { !vm.group("official").showInFeed && !vm.newsLoading }
        // When signed in, the server filters: news itself holds only source 4, and source 1 is off
        // through its group.
        assertEquals(listOf(4), vm.news.map { it.sourceId }.distinct())
        assertTrue(vm.sources.first { it.id == 4 }.showInFeed)
        assertFalse(vm.sourceShowInFeed(vm.sources.first { it.id == 1 }))
    }

    @Test
    fun colourOverrideAndInAppNotifications() {
        val vm = loaded()
        val src = vm.sources.first { it.id == 2 }
        val item = vm.news.first { it.sourceId == 2 }
        assertEquals("#1565C0", vm.newsSourceColorHex(item))
        vm.saveSourceColorOverride(2, "#FF0000")
        // The override takes over both for the source and for its news items; null returns to the
        // source's own colour.
        assertEquals("#FF0000" to "#FF0000", vm.sourceColorHex(src) to vm.newsSourceColorHex(item))
        vm.saveSourceColorOverride(2, null)
        assertEquals("#1565C0", vm.sourceColorHex(src))
        vm.saveSourceInAppNotifications(2, false)
        assertFalse(vm.sourceInAppNotifications(2))
        // With in-app notifications off for source 2, a push keyed standards shows no message,
        // while one keyed regulator shows B.
        vm.onPushArrived(PushEvent("news", 1, "standards", "A", ""))
        assertNull(vm.message)
        vm.onPushArrived(PushEvent("news", 1, "regulator", "B", ""))
        assertEquals("B", vm.message)
    }

    @Test
    @Config(qualifiers = "w400dp-h480dp-mdpi")
    fun sourcesScreenTogglesSourceInDetails() {
        compose.mainClock.advanceTimeBy(7_500)
        listOf("Принимаю", "Продолжить без входа", "Профиль", "Источники", "Комитет по стандартам").forEach { compose.tap(it) }
        compose.onNodeWithText("Группа: Официальные источники").assertIsDisplayed()
        compose.tap("Показывать в ленте")
        compose.tap("Назад")
        // Back in the list, the toggled source shows as hidden without push.
        compose.onNodeWithText("Скрыт · без push").assertIsDisplayed()
        // System back with the header scrolled away still returns to the overview.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Научный вестник"))
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Гостевой режим").assertIsDisplayed()
    }
}
