/*
 * Callable wrapper that passes each query string unchanged to the view model's
 * updatePublicationsSearchQuery.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class UpdatePublicationsSearchQueryRef(
    private val vm: MainViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        vm.updatePublicationsSearchQuery(query)
    }
}
