/*
 * Bound to one view model; each call forwards to its showLogin.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class VerifyEmailShowLoginRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.showLogin()
    }
}
