/*
 * Collects (first visible index, scroll offset) pairs and passes each one to an optional listener.
 * It then shows or hides the view model's bottom bar by comparing the pair with the previous
 * position, which is kept in shared IntRefs and updated after every emission.
 */
package ru.syritix.app.ui

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import ru.syritix.app.MainViewModel

internal class AutoHideBottomBarCollector(
    private val onPositionChanged: ((Int, Int) -> Unit)?,
    private val vm: MainViewModel,
    private val previousIndex: Ref.IntRef,
    private val previousOffset: Ref.IntRef,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val index = value.first
        val offset = value.second
        onPositionChanged?.invoke(index, offset)

        // Offset changes of up to 6 within the same item leave the bar as it is
        val shouldHide = when {
            // With auto-hide off, the bar is shown again on every emission.
            !vm.autoHideBottomBar -> false
            // Near the top (item 0, offset under 24), the bar always shows, even while scrolling
            // down.
            index == 0 && offset < 24 -> false
            // Example: from a previous (3, 100), a new (3, 110) hides the bar, while (3, 104)
            // gives null and changes nothing.
            index > previousIndex.element || (index == previousIndex.element && offset > previousOffset.element + 6) -> true
            index < previousIndex.element || (index == previousIndex.element && offset < previousOffset.element - 6) -> false
            else -> null
        }
        if (shouldHide == true) vm.hideBottomBar() else if (shouldHide == false) vm.showBottomBar()

        // The position is stored even when nothing was toggled, so the next comparison uses the
        // latest position.
        previousIndex.element = index
        previousOffset.element = offset
    }
}
