/*
 * Forwards each new checked value, with its bound source, to the view model's show-in-feed update.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel
import ru.syritix.app.data.SourceItem

internal class SourceShowInFeedAction(
        private val vm: MainViewModel,
        private val source: SourceItem,
    ) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        vm.updateSourceShowInFeed(source, checked)
    }
}
