/*
 * Callable wrapper that forwards each no-argument invocation to the view model's logout.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class LogoutRef(
    private val vm: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.logout()
    }
}
