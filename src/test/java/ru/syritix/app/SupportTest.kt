/*
 * Tests support requests: a guest submission with its confirmation and the refusal of a blank
 * subject, and a signed-in ticket thread with an operator reply, an unread count and the user's
 * answer. It also tests the support form on screen. The empty compose rule starts no activity of
 * its own.
 */
package ru.syritix.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class SupportTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private fun submit(vm: MainViewModel, subject: String) {
        vm.submitSupport("question", subject, "Не грузится лента", "", true)
        awaitMain { !vm.supportBusy }
    }

    @Test
    fun guestSubmitConfirmsAndEmptySubjectIsRefused() {
        val vm = MainViewModel(app())
        awaitMain { vm.sessionState != SessionState.Loading }
        submit(vm, " ")
        assertEquals("Заполните тему и текст обращения", vm.message)
        // A refused submission leaves no ticket id.
        assertNull(vm.supportLastTicketId)
        submit(vm, "Лента")
        val id = vm.supportLastTicketId!!
        // The confirmation names the ticket id returned for the request.
        assertEquals("Обращение $id принято", vm.message)
        vm.clearSupportConfirmation()
        assertNull(vm.supportLastTicketId)
    }

    @Test
    fun signedInTicketThreadUnreadAndReply() {
        val vm = MainViewModel(app())
        signIn(vm)
        submit(vm, "Лента")
        val id = vm.supportLastTicketId!!
        // After submitting, the new ticket is both opened and listed.
        awaitMain { vm.supportTicketDetail?.publicId == id && vm.supportTickets.any { it.publicId == id } }
        assertEquals(id, vm.supportSelectedTicketId)
        StandInRule.server.operatorReply(id, "Исправлено")
        // Reloads the ticket list so the operator reply is counted as unread.
        vm.loadSupportTickets(true)
        awaitMain { vm.supportUnreadTotal == 1 }
        vm.closeSupportTicket()
        // Opening the ticket again shows the reply and clears the unread count.
        vm.openSupportTicket(id)
        awaitMain { vm.supportTicketDetail?.messages?.last()?.body == "Исправлено" && vm.supportUnreadTotal == 0 }
        vm.sendSupportReply(" Спасибо ")
        awaitMain { vm.supportTicketDetail?.messages?.size == 3 }
        // The three messages are the request, the operator reply and the answer, which is sent
        // trimmed.
        assertEquals("Спасибо", vm.supportTicketDetail!!.messages.last().body)
    }

    @Test
    fun supportPageSubmitsFormAndShowsConfirmation() {
        compose.launchMainAndTap("Принимаю", "Продолжить без входа", "Профиль", "Поддержка")
        compose.waitForText("Текст обращения")
        compose.onNodeWithText("Тема").performTextInput("Лента")
        compose.onNodeWithText("Текст обращения").performTextInput("Не грузится")
        compose.onNodeWithText("Отправить обращение").performClick()
        // The id varies, so only its prefix is matched.
        compose.waitForMatch(hasText("Обращение SUP-", substring = true))
        compose.onNodeWithText("Готово").performClick()
        // Готово dismisses the confirmation, and the wait ends once no node shows it.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Готово")).fetchSemanticsNodes().isEmpty() }
    }
}
