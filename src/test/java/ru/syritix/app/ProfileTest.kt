package ru.syritix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun see(text: String) = compose.waitUntil(15_000) { shown(text) }
    private fun tap(text: String) {
        see(text)
        compose.onAllNodesWithText(text)[0].performClick()
    }

    @Test
    fun accountMarketingConsentAndDeletion() {
        val vm = MainViewModel(app())
        signIn(vm)
        vm.openProfilePage(ProfilePage.ACCOUNT)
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
        tap("Принимаю")
        tap("Продолжить без входа")
        tap("Профиль")
        tap("Документы")
        see("Лицензионное соглашение")
        see("Согласие на рекламные рассылки")
        tap("Назад")
        tap("О приложении")
        see("ИП Примеров П. П.")
        tap("Назад")
        tap("Нижняя панель")
        see("Предложения")
        tap("Вкладка «Предложения»")
        compose.waitUntil(5_000) { !shown("Предложения") }
        assertFalse(MainViewModel(app()).quickOffersEnabled)
    }
}
