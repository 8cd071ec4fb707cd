/*
 * Callable wrapper that passes each Boolean unchanged to the view model's updateCompactFeed.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class UpdateCompactFeedRef(
    private val vm: MainViewModel,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        vm.updateCompactFeed(value)
    }
}
