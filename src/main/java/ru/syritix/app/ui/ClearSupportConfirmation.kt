/*
 * Adapts MainViewModel.clearSupportConfirmation into a no-argument callback usable as an event
 * handler.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class ClearSupportConfirmation(
    private val receiver: MainViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.clearSupportConfirmation()
    }
}
