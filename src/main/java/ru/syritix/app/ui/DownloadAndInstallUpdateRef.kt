/*
 * Bound to one view model; each call forwards to downloadAndInstallUpdate on it.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class DownloadAndInstallUpdateRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.downloadAndInstallUpdate()
    }
}
