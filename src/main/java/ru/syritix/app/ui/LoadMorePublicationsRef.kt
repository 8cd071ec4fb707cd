/*
 * Callable wrapper that forwards each no-argument invocation to the view model's
 * loadMorePublications.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class LoadMorePublicationsRef(
    private val vm: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.loadMorePublications()
    }
}
