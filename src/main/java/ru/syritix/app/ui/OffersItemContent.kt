/*
 * Renders one row of the offers lazy list by taking the offer at the given index and showing it as
 * an OfferListCard that opens that offer when clicked.
 */
package ru.syritix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.syritix.app.MainViewModel
import ru.syritix.app.data.OfferItem

internal class OffersItemContent(
    private val items: List<OfferItem>,
    private val vm: MainViewModel,
) {
    /** Lazy-айтем списка объявлений. */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        // Because the action is remembered with vm and item as keys, recompositions reuse one
        // OpenOfferAction until either value changes.
        OfferListCard(vm, item, onClick = remember(vm, item) { OpenOfferAction(vm, item) })
    }
}
