/*
 * Bound to one view model; each call forwards to its resendVerification.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class ResendVerificationRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.resendVerification()
    }
}
