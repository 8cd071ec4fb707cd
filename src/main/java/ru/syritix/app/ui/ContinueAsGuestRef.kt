/*
 * Bound to one view model; each call forwards to its continueAsGuest.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class ContinueAsGuestRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.continueAsGuest()
    }
}
