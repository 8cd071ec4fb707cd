/*
 * Wraps MainViewModel.profileBack as a no-argument callback object for click handlers.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class ProfileBackAction(
    private val receiver: MainViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.profileBack()
    }
}
