/*
 * Renders one news row in a lazy list by looking up the item at index. It feeds SwipeNewsRow the
 * view model's source colour, compact, sort and sign-in settings, along with callbacks that route
 * row actions back to the view model.
 */
package ru.syritix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import ru.syritix.app.MainViewModel
import ru.syritix.app.data.NewsItem

@Composable
fun LazyItemScope.NewsListItemContent(
    index: Int,
    items: List<NewsItem>,
    vm: MainViewModel,
    listState: LazyListState,
) {
    val item = items[index]
    // Opening a row saves the list's first visible index and offset before openReader, so the feed
    // position is recorded first; read, unread and favourite act on item.id.
    SwipeNewsRow(
        item = item,
        sourceColor = vm.newsSourceColorHex(item),
        compact = vm.compactFeed,
        currentSort = vm.newsSort,
        signedIn = !vm.isGuest,
        onOpen = {
            vm.saveFeedScrollPosition(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
            vm.openReader(index)
        },
        onRead = { vm.markRead(item.id, true) },
        onUnread = { vm.markRead(item.id, false) },
        onFavorite = { vm.toggleFavorite(item.id) },
    )
}
