/*
 * Draws one source row in a lazy list, with a checkbox and the source name. Tapping the row and
 * changing the checkbox both toggle the same source id in the view model. The checked state is
 * read from the view model's selected ids, so the row keeps no selection of its own.
 */
package ru.syritix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ru.syritix.app.MainViewModel
import ru.syritix.app.data.SourceItem

@Composable
internal fun LazyItemScope.SourceFilterItemRow(
        items: List<SourceItem>,
        index: Int,
        vm: MainViewModel,
    ) {
    // Indexing throws if index is outside items, so callers must pass an index the list holds.
    val item = items[index]
    // Keyed on vm and item so the same lambda is reused across recompositions until either one
    // changes.
    val onClick = remember(vm, item) { { vm.toggleSource(item.id) } }
    Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(start = 24.dp, top = 3.dp, bottom = 3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
        val checked = item.id in vm.selectedSourceIds
        // The new checked value is ignored, so a checkbox change flips membership just as a row
        // tap does.
        val onCheckedChange = remember(vm, item) { { _: Boolean -> vm.toggleSource(item.id) } }
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            item.name,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
