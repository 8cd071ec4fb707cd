/*
 * Click action bound to one publication; each invocation asks the view model to open that
 * publication's id.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel
import ru.syritix.app.data.PublicationItem

internal class OpenPublicationAction(
    private val vm: MainViewModel,
    private val item: PublicationItem,
) : () -> Unit {
    override fun invoke() {
        vm.openPublication(item.id)
    }
}
