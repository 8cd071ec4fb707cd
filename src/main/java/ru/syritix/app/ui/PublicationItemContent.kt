/*
 * Renders one row of the publications lazy list as a PublicationCard. It combines the item at the
 * index with the view model's topic names and unread ids, and a click opens the publication.
 */
package ru.syritix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.syritix.app.MainViewModel
import ru.syritix.app.data.PublicationItem

internal class PublicationItemContent(
    private val items: List<PublicationItem>,
    private val vm: MainViewModel,
) {
    /** Lazy-айтем списка публикаций. */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // The slug-to-name map is rebuilt from the current topics on every call, and if two topics
        // share a slug the later one wins.
        val topicNames = vm.publicationTopics.associate { it.slug to it.name }
        // The row counts as unread only when its id is among the view model's unread ids.
        val unread = vm.publicationUnreadIds.contains(item.id)
        PublicationCard(item, topicNames, unread, onClick = remember(vm, item) { OpenPublicationAction(vm, item) })
    }
}
