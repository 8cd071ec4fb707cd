/*
 * Same forwarding as VerifyEmailShowLoginRef: each call runs showLogin on the bound view model.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class WelcomeAuthShowLoginRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.showLogin()
    }
}
