/*
 * Renders one row of a lazy list of sources as a clickable card. The row is built from the
 * SourceItem at the given index plus state read from MainViewModel. Tapping the card opens that
 * source's draft. The trailing switch changes the source's feed visibility only when its group is
 * shown in the feed.
 */
package ru.syritix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ru.syritix.app.MainViewModel
import ru.syritix.app.data.SourceItem

/**
 * Used as an item-content lambda: the lazy list passes its item scope and an index that must be
 * within items.
 */
internal class SourcesItemContent(
  private val items: List<SourceItem>,
  private val vm: MainViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val item = items[index]
    // The swatch color comes from the view model's per-item hex value passed through sourceColor.
    val color = sourceColor(vm.sourceColorHex(item))
    Card(
      modifier = Modifier
          .fillMaxWidth()
          .padding(start = 12.dp)
          .clickable { vm.openSourcesDraft(item.id) },
      shape = RoundedCornerShape(17.dp),
      colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
      Row(Modifier.fillMaxWidth().padding(13.dp), verticalAlignment = Alignment.CenterVertically) {
        // The swatch uses mixColors of the source color and the card surface with factor 0.42, not
        // the raw source color.
        Box(Modifier.size(18.dp).clip(RoundedCornerShape(5.dp)).background(mixColors(color, MaterialTheme.colorScheme.surface, 0.42f)))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
          Text(item.name, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
          // The pieces are joined with an empty separator because the dot separators are added as
          // their own elements, so a shown, push-enabled source with a notice yields three labels
          // and two separators.
          val parts = buildList {
            add(if (vm.sourceShowInFeed(item)) "В ленте" else "Скрыт")
            add(" · ")
            add(if (vm.sourcePushEnabled(item)) "Push" else "без push")
            if (!item.legalNotice.isNullOrBlank()) add(" · есть примечание")
          }
          Text(parts.joinToString(""), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // New sources get a badge with a fixed count of 1, placed before the switch.
        if (vm.isSourceNew(item.id)) {
          NotificationCountBadge(1)
          Spacer(Modifier.width(8.dp))
        }
        Switch(
          checked = vm.sourceShowInFeed(item),
          onCheckedChange = { if (item.groupShowInFeed) vm.updateSourceShowInFeed(item, it) },
          enabled = item.groupShowInFeed
        )
      }
    }
  }
}
