/*
 * Checks offers in MainViewModel: loading, tags, hiding a tag, the cached image, unread marks for
 * new offers and opening an offer. It then checks that a signed-in user's tag and push settings
 * can be read back from the identity service. Changes to StandInRule.server content are undone in
 * finally, so other tests see the original three offers.
 */
package ru.syritix.app

import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.syritix.app.data.OfferImageCache

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class OffersTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @Test
    fun offersTagsImageUnreadAndOpen() {
        val vm = MainViewModel(app())
        vm.loadOffers()
        awaitMain { vm.offers.isNotEmpty() }
        assertEquals(listOf(1L, 2L, 3L), vm.offers.map { it.id })
        assertEquals(listOf("discounts", "education"), vm.offerTags.map { it.code })
        // The first load marks nothing unread; only offers that appear in later loads do.
        assertTrue(vm.offerUnreadIds.isEmpty())
        // Hiding the discounts tag leaves only offer 2 visible and also turns off push for that
        // tag.
        vm.saveOfferTagShowEnabled("discounts", false)
        assertEquals(listOf(2L), vm.visibleOffers.map { it.id })
        assertFalse(vm.offerTagPushEnabled("discounts"))
        assertEquals(8, OfferImageCache.load(app(), vm.offers[0].imageUrl!!)!!.width)

        val offers = StandInRule.server.content().getJSONArray("offers")
        offers.put(JSONObject("""{"id":9,"title":"N","target_url":"https://shop.example/n","tags":["education"]}"""))
        try {
            vm.loadOffers()
            awaitMain { vm.offers.size == 4 }
        } finally {
            // Index 3 is the offer added above, so removing it restores the list.
            offers.remove(3)
        }
        assertEquals(setOf(9L), vm.offerUnreadIds)
        vm.openOffer(9)
        assertTrue(vm.offerUnreadIds.isEmpty())
        val intent = shadowOf(app()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://shop.example/n", intent.dataString)
    }

    @Test
    fun signedInOfferSettingsReachTheServer() {
        val vm = MainViewModel(app())
        signIn(vm)
        vm.loadOffers()
        awaitMain { vm.offerTags.isNotEmpty() }
        // validIdentityAccessToken suspends, so runBlocking is needed outside a coroutine.
        val token = runBlocking { vm.validIdentityAccessToken() }
        // Reads the preferences afresh from the server on each poll.
        fun server() = vm.identity.offerPreferences(token)
        vm.saveOfferTagShowEnabled("education", false)
        awaitMain { !server().items.single { it.code == "education" }.showEnabled }
        vm.updateOffersPushEnabled(false)
        awaitMain { !server().offersPushEnabled }
    }
}
