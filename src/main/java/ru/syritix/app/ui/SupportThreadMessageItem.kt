package ru.syritix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.syritix.app.data.SupportMessage

class SupportThreadMessageItem(
    private val items: List<Any>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a SupportMessage; any other type throws ClassCastException.
        SupportMessageBubble(items[index] as SupportMessage)
    }
}
