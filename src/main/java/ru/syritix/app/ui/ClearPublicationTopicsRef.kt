/*
 * Callable wrapper that forwards each no-argument invocation to the view model's
 * clearPublicationTopics.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class ClearPublicationTopicsRef(
    private val vm: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.clearPublicationTopics()
    }
}
