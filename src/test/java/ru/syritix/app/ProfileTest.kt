/*
 * Tests the profile area: marketing consent and account deletion through MainViewModel, then the
 * documents, about and bottom-bar pages on screen, ending with the Offers tab switched off.
 */
package ru.syritix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class ProfileTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Returns a Boolean instead of asserting, so waitUntil can poll it; onAllNodesWithText accepts
     * zero or many matches.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun accountMarketingConsentAndDeletion() {
        val vm = MainViewModel(app())
        signIn(vm)
        vm.openProfilePage(ProfilePage.ACCOUNT)
        // Opening the account page loads the consent, which starts out off.
        awaitMain { vm.marketingConsent != null }
        assertFalse(vm.marketingConsent!!.enabled)
        vm.updateMarketingConsent(true)
        awaitMain { vm.marketingConsent?.enabled == true }
        vm.deleteAccount()
        awaitMain { vm.message == "Запрос на удаление аккаунта зарегистрирован" }
    }

    @Test
    fun documentsAboutAndQuickBarScreens() {
        compose.mainClock.advanceTimeBy(7_500)
        compose.tap("Принимаю")
        compose.tap("Продолжить без входа")
        compose.tap("Профиль")
        compose.tap("Документы")
        compose.waitForText("Лицензионное соглашение")
        compose.waitForText("Согласие на рекламные рассылки")
        compose.tap("Назад")
        compose.tap("О приложении")
        compose.waitForText("ИП Примеров П. П.")
        compose.tap("Назад")
        compose.tap("Нижняя панель")
        compose.waitForText("Предложения")
        // Switching the Offers tab off removes its label from the bar, and a fresh view model
        // reads the stored setting as off.
        compose.tap("Вкладка «Предложения»")
        compose.waitUntil(5_000) { !shown("Предложения") }
        assertFalse(MainViewModel(app()).quickOffersEnabled)
    }
}
