/*
 * Click action bound to one offer; each invocation asks the view model to open that offer's id.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel
import ru.syritix.app.data.OfferItem

internal class OpenOfferAction(
    private val vm: MainViewModel,
    private val item: OfferItem,
) : () -> Unit {
    override fun invoke() {
        vm.openOffer(item.id)
    }
}
