package ru.syritix.app

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.google.firebase.FirebaseApp
import java.net.HttpURLConnection
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** Starts the stand-in servers from stubs/ once for the whole test run. */
class StandInRule : ExternalResource() {
    override fun before() {
        server
        // AndroidViewModelFactory keeps the first Application it sees in a static, so activities of
        // later tests would get view models on an earlier test's Application (and its preferences).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Robolectric starts no content providers of the manifest: FirebaseInitProvider's work.
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(app())
        // The JDK's HttpURLConnection, Android's stand-in on this host, refuses PATCH, which
        // Android's accepts: PATCH takes the place of TRACE in its list of allowed methods.
        @Suppress("UNCHECKED_CAST")
        val methods = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null) as Array<String>
        methods[methods.indexOf("TRACE").takeIf { it >= 0 } ?: return] = "PATCH"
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

/** Waits until a node matching m is on screen. */
fun ComposeTestRule.waitForMatch(m: SemanticsMatcher) = waitUntil(15_000) { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

/** Waits until a node showing exactly text is on screen. */
fun ComposeTestRule.waitForText(text: String) = waitForMatch(hasText(text))

/** Waits for text, then taps the first node showing it. */
fun ComposeTestRule.tap(text: String) {
    waitForText(text)
    onAllNodesWithText(text)[0].performClick()
}

/** Launches MainActivity past the splash, then taps the texts in turn (the licence first). */
fun ComposeTestRule.launchMainAndTap(vararg texts: String) {
    ActivityScenario.launch(MainActivity::class.java)
    waitForText(texts[0])
    mainClock.advanceTimeBy(7_500)
    texts.forEach { tap(it) }
}
