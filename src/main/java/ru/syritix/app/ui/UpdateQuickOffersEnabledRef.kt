/*
 * Callable wrapper that passes each Boolean it receives unchanged to the view model's
 * updateQuickOffersEnabled.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class UpdateQuickOffersEnabledRef(
    private val vm: MainViewModel,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        vm.updateQuickOffersEnabled(value)
    }
}
