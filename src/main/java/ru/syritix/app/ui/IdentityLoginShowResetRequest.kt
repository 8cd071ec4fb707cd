/*
 * Forwards a no-argument UI event to the view model's showResetRequest as a plain () -> Unit
 * callback.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class IdentityLoginShowResetRequest(
    private val vm: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.showResetRequest()
    }
}
