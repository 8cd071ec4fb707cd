package ru.syritix.app

import android.app.Application
import android.os.Looper
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** Starts the stand-in servers from stubs/ once for the whole test run. */
class StandInRule : ExternalResource() {
    override fun before() {
        server
    }

    companion object {
        val server: StandInServer by lazy {
            StandInServer.start("stubs/data.json", System.getProperty("standin.keystore"), "changeit")
        }
    }
}

/** Runs the main looper until condition holds; network calls finish on their own threads meanwhile. */
fun awaitMain(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
        Thread.sleep(10)
    }
}

fun app(): Application = RuntimeEnvironment.getApplication()

/** Registers and verifies a new user of the stand-in through the view model; returns the e-mail. */
fun signIn(vm: MainViewModel, password: String = "password123"): String {
    val email = "user${System.nanoTime()}@example.com"
    awaitMain { vm.sessionState != SessionState.Loading }
    vm.register(email, password, "Тестовый пользователь", true, true, false)
    awaitMain { vm.authScreen == AuthScreen.VERIFY }
    vm.verifyEmail(StandInRule.server.lastCode(email))
    awaitMain { vm.sessionState is SessionState.LoggedIn && !vm.newsLoading }
    return email
}
