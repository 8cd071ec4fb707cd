/*
 * Bound to one view model; each call passes its Boolean argument unchanged to
 * updateAutomaticUpdateChecks.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class UpdateAutomaticUpdateChecksRef(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateAutomaticUpdateChecks(enabled)
    }
}
