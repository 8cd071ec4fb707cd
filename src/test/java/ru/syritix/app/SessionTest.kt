/*
 * Tests the session in MainViewModel against StandInRule.server. It covers which state a start
 * resolves to, licence acceptance, registration with e-mail codes, password reset, renewal of an
 * expired token, logout and usage events. New view models built on the same app act as restarts
 * and read what earlier ones stored.
 */
package ru.syritix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class SessionTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    private val server get() = StandInRule.server

    /**
     * Waits until the start has left Loading, which is the point where the stored session is
     * resolved.
     */
    private fun started() = MainViewModel(app()).also { vm -> awaitMain { vm.sessionState != SessionState.Loading } }

    /**
     * Throws ClassCastException unless the user is signed in.
     */
    private fun subject(vm: MainViewModel) = (vm.sessionState as SessionState.LoggedIn).user.identitySubject

    /**
     * Clears the message once it is seen, so a later wait cannot match it.
     */
    private fun MainViewModel.awaitMessage(text: String) = awaitMain { message == text }.also { clearMessage() }

    @Test
    fun startResolvesStoredSessionElseGuestElseLoggedOut() {
        val vm = started()
        assertEquals(SessionState.LoggedOut, vm.sessionState)
        vm.continueAsGuest()
        // The guest choice is stored, so a new start resolves to Guest.
        assertEquals(SessionState.Guest, started().sessionState)
        signIn(vm)
        val restored = MainViewModel(app())
        awaitMain { restored.sessionState is SessionState.LoggedIn }
        assertEquals(subject(vm), subject(restored))
    }

    @Test
    fun licenceAcceptanceIsKeptAndSentWhenSignedIn() {
        // Counts acceptance POSTs to catch the one sent after sign-in.
        val accepts = { server.requests().count { it == "POST /v1/legal/accept" } }
        // Before app info arrives (as offline), the gate stands while no version was ever accepted.
        assertTrue(MainViewModel(app()).mobileLicenseRequired)
        val vm = started()
        awaitMain { vm.appInfo != null }
        assertTrue(vm.mobileLicenseRequired)
        signIn(vm)
        vm.clearMessage()
        val before = accepts()
        // The gate lifts at once; the POST follows asynchronously and is awaited below.
        vm.acceptCurrentMobileLicense()
        assertFalse(vm.mobileLicenseRequired)
        awaitMain { accepts() > before }
        assertFalse(MainViewModel(app()).mobileLicenseRequired)
        val next = started()
        awaitMain { next.appInfo != null }
        assertFalse(next.mobileLicenseRequired)
        // Any other accepted version raises the gate again.
        next.acceptedMobileLicenseVersion = "2026-01-01"
        assertTrue(next.mobileLicenseRequired)
        assertNull(vm.message)
    }

    @Test
    fun registerVerifiesWithLatestCodeAndReportsRefusals() {
        val vm = started()
        // nanoTime keeps the address unique, so repeat runs do not collide with accounts the
        // server already holds.
        val email = "new${System.nanoTime()}@example.com"
        vm.showRegister()
        vm.register(" ", "password123", "Новый", true, true, false)
        vm.awaitMessage("Укажите корректный e-mail")
        assertEquals(AuthScreen.REGISTER, vm.authScreen)
        vm.register(email, "password123", "Новый", true, true, true)
        awaitMain { vm.authScreen == AuthScreen.VERIFY }
        // The first code is kept; resending issues a newer one, after which the first code is
        // refused.
        val first = server.lastCode(email)
        vm.resendVerification()
        vm.awaitMessage("Код отправлен повторно на $email")
        vm.verifyEmail(first)
        vm.awaitMessage("Неверный код")
        vm.verifyEmail(server.lastCode(email))
        awaitMain { vm.sessionState is SessionState.LoggedIn }
    }

    @Test
    fun passwordResetReplacesPassword() {
        val vm = started()
        val email = signIn(vm)
        vm.logout()
        vm.requestPasswordReset(email)
        awaitMain { vm.authScreen == AuthScreen.RESET_CONFIRM }
        vm.confirmPasswordReset(server.lastCode(email), "newpass123")
        awaitMain { vm.authScreen == AuthScreen.LOGIN }
        // The old password is refused after the reset.
        vm.login(email, "password123")
        vm.awaitMessage("Неверный e-mail или пароль")
        vm.login(email, "newpass123")
        awaitMain { vm.sessionState is SessionState.LoggedIn }
    }

    @Test
    fun expiredAppTokenIsRenewedOnceAndLogoutClearsSession() {
        val vm = started()
        signIn(vm)
        vm.clearMessage()
        val id = vm.news.first().id
        server.expireAccessTokens()
        vm.toggleFavorite(id)
        // Waits for either outcome, so a failed renewal ends the wait instead of timing out; no
        // message means the retry succeeded.
        awaitMain { vm.message != null || vm.news.first { it.id == id }.isFavorite }
        assertNull(vm.message)
        vm.logout()
        assertEquals(SessionState.LoggedOut, vm.sessionState)
        // Logout is stored, so a new start is LoggedOut too.
        assertEquals(SessionState.LoggedOut, started().sessionState)
    }

    @Test
    fun usageEventsReachServerWithSubjectWhenSignedIn() {
        val vm = started()
        // Events are filtered by this installation's id and by name.
        val install = vm.metricsStore.installationId()
        val events = { name: String ->
            server.metrics().let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                .filter { it.getString("installation_id") == install && it.getString("name") == name }
        }
        vm.onAppPaused()
        awaitMain { events("app_paused").isNotEmpty() }
        // single() also checks that exactly one event arrived; before sign-in its subject is null.
        assertTrue(events("app_paused").single().isNull("subject"))
        signIn(vm)
        vm.onAppResumed()
        awaitMain { events("app_resumed").isNotEmpty() }
        assertEquals(subject(vm), events("app_resumed").single().getString("subject"))
    }
}
