/*
 * Callable wrapper that forwards each no-argument invocation to the view model's closePublication.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class ClosePublicationRef(
    private val vm: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.closePublication()
    }
}
