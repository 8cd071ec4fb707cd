/*
 * Forwards a no-argument UI event to the view model's refreshNews as a plain () -> Unit callback.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class NewsScreenRefresh(
    private val vm: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.refreshNews()
    }
}
