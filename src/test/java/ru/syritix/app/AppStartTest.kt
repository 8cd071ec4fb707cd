/*
 * Walks MainActivity through a cold start past the splash and the licence prompt to the welcome
 * screen, then through a sign-in that the server first refuses and then accepts.
 */
package ru.syritix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class AppStartTest {
    /**
     * Order 0 makes StandInRule the outer rule, so it is set up before the activity rule launches
     * the app.
     */
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun coldStartPassesSplashAndLicenseGateToWelcome() {
        // Moves the compose clock 7.5 s ahead so that the splash is over.
        compose.mainClock.advanceTimeBy(7_500)
        compose.waitForText("Принимаю")
        compose.onNodeWithText("Принимаю").performClick()
        compose.waitForText("Продолжить без входа")
    }

    @Test
    fun loginScreenSignsInAndShowsServerRefusal() {
        // Reuses the cold start as a preamble, so this test begins on the welcome screen.
        coldStartPassesSplashAndLicenseGateToWelcome()
        compose.onNodeWithText("Войти").performClick()
        compose.onNodeWithText("E-mail").performTextInput("reader@example.com")
        compose.onNodeWithText("Пароль").performTextInput("wrong-password")
        compose.onNodeWithText("Войти").performClick()
        compose.waitForText("Неверный e-mail или пароль")
        // Replaces the wrong password rather than appending to it, as performTextInput would.
        compose.onNodeWithText("Пароль").performTextReplacement("password123")
        compose.onNodeWithText("Войти").performClick()
        compose.waitForText("Лента")
    }
}
