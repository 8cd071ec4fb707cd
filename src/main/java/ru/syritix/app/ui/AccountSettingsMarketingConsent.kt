/*
 * Adapts a (Boolean) -> Unit callback, passing each consent value straight to the view model's
 * updateMarketingConsent.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class AccountSettingsMarketingConsent(
    private val vm: MainViewModel,
) : (Boolean) -> Unit {
    override fun invoke(consent: Boolean) {
        vm.updateMarketingConsent(consent)
    }
}
