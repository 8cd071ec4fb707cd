/*
 * Bound to one view model; each call forwards to its showRegister.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class ShowRegisterRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.showRegister()
    }
}
