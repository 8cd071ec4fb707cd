/*
 * Callable wrapper that passes each Boolean it receives unchanged to the view model's
 * updateQuickProfileEnabled.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class UpdateQuickProfileEnabledRef(
    private val vm: MainViewModel,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        vm.updateQuickProfileEnabled(value)
    }
}
