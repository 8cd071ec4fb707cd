/*
 * Callable wrapper that forwards each no-argument invocation to the view model's profileBack.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class ProfileBackRef(
    private val vm: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.profileBack()
    }
}
