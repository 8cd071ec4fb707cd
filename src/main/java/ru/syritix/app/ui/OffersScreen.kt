package ru.syritix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.syritix.app.MainViewModel

/** The offers tab: the offers whose tags the user has not hidden. */
@Composable
internal fun OffersScreen(vm: MainViewModel) {
    val items = vm.visibleOffers
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Предложения", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            TextButton(onClick = { vm.loadOffers() }) { Text("Обновить") }
        }
        if (items.isEmpty()) Text("Предложений пока нет")
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                count = items.size,
                // OffersItemKey is typed (Int) -> Any?, items() wants (Int) -> Any; ids are never null.
                key = @Suppress("UNCHECKED_CAST") (OffersItemKey({ _, it -> it.id }, items) as (Int) -> Any),
                contentType = OffersItemContentType(items),
            ) { index -> with(OffersItemContent(items, vm)) { invoke(index) } }
        }
    }
}
