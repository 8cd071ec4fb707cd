package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

/**
 * Bound to the view model given at construction; each call asks it to check for updates.
 */
internal class CheckForUpdatesRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.checkForUpdates()
    }
}
