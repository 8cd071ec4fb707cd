package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

/**
 * Private to this file, so only code here can create this callback.
 */
internal class CheckForUpdatesRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.checkForUpdates()
    }
}
