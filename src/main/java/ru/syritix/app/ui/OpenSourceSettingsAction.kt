/*
 * Invoked with no arguments, it opens the view model's settings for the bound source by its id.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel
import ru.syritix.app.data.SourceItem

internal class OpenSourceSettingsAction(
        private val vm: MainViewModel,
        private val source: SourceItem,
    ) : () -> Unit {
    override fun invoke() {
        vm.openSourceSettings(source.id)
    }
}
