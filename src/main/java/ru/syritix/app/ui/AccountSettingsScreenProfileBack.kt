/*
 * Forwards a no-argument UI event to the view model's profileBack as a plain () -> Unit callback.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class AccountSettingsScreenProfileBack(
    private val vm: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.profileBack()
    }
}
