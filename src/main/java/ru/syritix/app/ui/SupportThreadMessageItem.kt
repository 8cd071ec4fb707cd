/*
 * Lazy-list item content that draws the message at each index as a SupportMessageBubble; the item
 * scope is ignored.
 */
package ru.syritix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.syritix.app.data.SupportMessage

class SupportThreadMessageItem(
    private val items: List<SupportMessage>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        SupportMessageBubble(items[index])
    }
}
