/*
 * Tests push handling. It covers the notifications profile page with a device registered directly
 * through the API, the test push, and a master switch whose server call fails. It then delivers
 * messages straight to LabInfoMessagingService, which must post a notification and mark the entity
 * unread in a running view model. Finally it cold-starts MainActivity from the notification
 * intent.
 */
package ru.syritix.app

import android.app.NotificationManager
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.syritix.app.push.LabInfoMessagingService

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class PushTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @Test
    fun notificationsPageStatusTestPushAndFailingRegistration() {
        val vm = MainViewModel(app())
        signIn(vm)
        // Registering straight through the API lets the page find a device that is already
        // registered.
        vm.api.registerPush(vm.appAccessToken!!, "fid-test", true)
        vm.openProfilePage(ProfilePage.NOTIFICATIONS)
        awaitMain { vm.pushDeviceRegistered }
        vm.sendTestPush()
        awaitMain { vm.message == "Push-сервер не настроен на стенде" }
        vm.clearMessage()
        vm.updatePushMasterEnabled(true)
        // The switch is stored on the device before the server call, which ends in the connection
        // error checked below.
        assertTrue(vm.uiPreferences.pushMasterEnabled())
        awaitMain(60_000) { vm.message != null }
        assertEquals("Нет связи с сервером. Проверьте подключение к интернету.", vm.message)
    }

    /**
     * Delivers one data message to a freshly set-up service and fetches the notification it posted
     * under messageId.hashCode(). It checks the notification's small icon and returns the Intent
     * inside its content PendingIntent.
     */
    private fun push(kind: String, id: String, key: String? = null): Intent {
        // Kind, id and key together make the message id, so different pushes get different
        // notification ids; a null key reads as null.
        val messageId = "m$kind$id$key"
        val b = RemoteMessage.Builder("123@fcm.googleapis.com").setMessageId(messageId)
            .addData("kind", kind).addData("entity_id", id).addData("title", "Новое").addData("body", "Текст")
        key?.let { b.addData("entity_key", it) }
        Robolectric.setupService(LabInfoMessagingService::class.java).onMessageReceived(b.build())
        val n = shadowOf(app().getSystemService(NotificationManager::class.java)).getNotification(messageId.hashCode())
        assertEquals(R.drawable.ic_stat_labinfo_notification, n.smallIcon.resId)
        return shadowOf(n.contentIntent).savedIntent
    }

    @Test
    fun receivedPushNotifiesReachesRunningAppAndOpensEntity() {
        val vm = MainViewModel(app())
        val intent = push("publication", "501")
        assertEquals("ru.syritix.app.OPEN_PUSH", intent.action)
        assertEquals("publication", intent.getStringExtra("labinfo_push_kind"))
        assertEquals(501, intent.getIntExtra("labinfo_push_entity_id", 0))
        awaitMain { 501 in vm.publicationUnreadIds }
        push("support", "0", "SUP-9999")
        awaitMain { "SUP-9999" in vm.supportUnreadTicketIds }
        val opened = open(intent)
        awaitMain { opened.publicationReaderId == 501 }
        assertEquals(MainSection.PUBLICATIONS, opened.section)
        // Entity id 0 still opens the publications section, but no reader.
        val zero = open(Intent(intent).putExtra("labinfo_push_entity_id", 0))
        awaitMain { zero.section == MainSection.PUBLICATIONS }
        assertNull(zero.publicationReaderId)
    }

    /** A cold start from a notification: MainActivity with its intent and a view model of its own. */
    private fun open(i: Intent) = ViewModelProvider(Robolectric.buildActivity(MainActivity::class.java, i).setup().get())[MainViewModel::class.java]

    @Test
    fun coldStartOpensNewsAndTicketOnceSessionAndFeedResolveAndBadgeCountsAnswerOnce() {
        val vm = MainViewModel(app())
        signIn(vm)
        vm.submitSupport("question", "Лента", "Не грузится", "", false)
        awaitMain { !vm.supportBusy }
        val id = vm.supportLastTicketId!!
        awaitMain { vm.supportTicketDetail?.publicId == id }
        // With the ticket closed, the operator's reply is counted as unread, so both the total and
        // the badge are 1.
        vm.closeSupportTicket()
        StandInRule.server.operatorReply(id, "Ответ")
        // The support intent is kept for the cold start at the end.
        val support = push("support", "0", id)
        awaitMain { vm.supportUnreadTotal == 1 }
        assertEquals(1, vm.supportUnreadBadge)
        // A news push with key regulator opens the reader on item 103.
        val news = open(push("news", "103", "regulator"))
        awaitMain { news.readerItem?.id == 103 }
        val ticket = open(support)
        awaitMain { ticket.supportTicketDetail?.publicId == id }
        assertEquals(MainSection.PROFILE to ProfilePage.SUPPORT, ticket.section to ticket.profilePage)
    }
}
