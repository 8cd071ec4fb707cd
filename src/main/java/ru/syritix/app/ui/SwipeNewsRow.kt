/*
 * Draws one news-feed card and works out which date it shows. SwipeNewsRow picks read or unread
 * toggling from item.isRead. Only for a signed-in user it wraps the card in a swipe box and turns
 * on its buttons, so swipe and tap reach the same callbacks. NewsRowCard formats the moment from
 * newsDisplayMoment, showing the date with time, or the date alone when no time is known, and it
 * drops the summary in compact mode. newsDisplayMoment chooses the timestamp fields by the current
 * sort, and parseNewsMoment moves offset timestamps into the device zone or gives null when
 * parsing fails.
 */
package ru.syritix.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import ru.syritix.app.NewsSort
import ru.syritix.app.R
import ru.syritix.app.data.NewsItem

/**
 * Used whenever the moment has a time of day, and every timestamp parsed by parseNewsMoment has
 * one, midnight included, so those rows always show HH:mm.
 */
private val NewsDateTimeFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
/**
 * Used only for the publishedDate fallback, which carries no time and so leaves the time null.
 */
private val NewsDateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * Feed row. Signed-in users swipe start→end to toggle read and end→start to toggle favourite
 * (the row then slides back) or use the buttons; guests get neither.
 */
@Composable
internal fun SwipeNewsRow(
    item: NewsItem,
    sourceColor: String?,
    compact: Boolean,
    currentSort: NewsSort,
    signedIn: Boolean,
    onOpen: () -> Unit,
    onRead: () -> Unit,
    onUnread: () -> Unit,
    onFavorite: () -> Unit,
) {
    // Fixed for this composition from item.isRead, so each swipe or tap flips the current state;
    // flipping back needs the caller to recompose with the updated item.
    val toggleRead = if (item.isRead) onUnread else onRead
    // Guests get the card with showActions false and no swipe box, so toggleRead and onFavorite
    // cannot be reached from this row; only onOpen still works.
    if (!signedIn) {
        NewsRowCard(item, sourceColor, compact, currentSort, false, onOpen, toggleRead, onFavorite)
        return
    }
    // Remembered across recompositions, so the row keeps its swipe offset while it slides out and
    // back.
    val state = rememberSwipeToDismissBoxState()
    val scope = rememberCoroutineScope()
    // onDismiss runs the action for the swipe direction, then calls reset, a suspend function, in
    // the remembered scope; without that reset the row would stay swiped off screen after the
    // action.
    SwipeToDismissBox(
        state = state,
        // Only a colour behind the row: text here would duplicate the action buttons' labels.
        backgroundContent = { Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.secondaryContainer)) },
        onDismiss = { direction ->
            if (direction == SwipeToDismissBoxValue.StartToEnd) toggleRead()
            if (direction == SwipeToDismissBoxValue.EndToStart) onFavorite()
            scope.launch { state.reset() }
        },
    ) {
        NewsRowCard(item, sourceColor, compact, currentSort, true, onOpen, toggleRead, onFavorite)
    }
}

@Composable
private fun NewsRowCard(
    item: NewsItem,
    sourceColor: String?,
    compact: Boolean,
    currentSort: NewsSort,
    showActions: Boolean,
    onOpen: () -> Unit,
    onToggleRead: () -> Unit,
    onFavorite: () -> Unit,
) {
    // Null when no candidate field parses, and then the date label below is left out.
    val date = newsDisplayMoment(item, currentSort)?.let { m ->
        m.time?.let { LocalDateTime.of(m.date, it).format(NewsDateTimeFormat) } ?: m.date.format(NewsDateFormat)
    }
    Card(onClick = onOpen, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This call cannot use the String parameter, which is not invocable, so it
                // resolves to a function named sourceColor that turns the possibly null colour
                // text into the dot's Color.
                Box(Modifier.padding(end = 8.dp).size(10.dp).background(sourceColor(sourceColor), CircleShape))
                // weight(1f) gives the name only the width left over, so a long source name is cut
                // with an ellipsis instead of pushing the date and the star out of the row.
                Text(
                    text = item.sourceName,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                if (date != null) {
                    Text(date, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (item.isFavorite) {
                    Image(painterResource(R.drawable.ic_star_filled), "В избранном", Modifier.padding(start = 6.dp).size(16.dp))
                }
            }
            Text(
                text = item.title,
                modifier = Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = if (item.isRead) FontWeight.Normal else FontWeight.Bold,
            )
            // Held in a local so the null-or-blank check below smart-casts it to a non-null String
            // for Text.
            val summary = item.summary
            // Compact rows show only the source line and the title; a blank summary is skipped in
            // either mode.
            if (!compact && !summary.isNullOrBlank()) {
                Text(
                    text = summary,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The labels name what a tap will do: an unread item offers "Прочитано", and a
            // favourite offers "Из избранного".
            if (showActions) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onToggleRead) {
                        Text(if (item.isRead) "Не прочитано" else "Прочитано")
                    }
                    TextButton(onClick = onFavorite) {
                        Text(if (item.isFavorite) "Из избранного" else "В избранное")
                    }
                }
            }
        }
    }
}

/**
 * PUBLISHED: publishedAt, else publishedDate (no time), else discoveredAt; DISCOVERED:
 * discoveredAt. Null when nothing parses.
 */
internal fun newsDisplayMoment(item: NewsItem, sort: NewsSort): NewsDisplayMoment? = when (sort) {
    // Fallback trace: if publishedAt fails to parse but publishedDate is a valid ISO date, the
    // result has that date and a null time, so the row shows the date alone. If publishedDate is
    // missing or invalid too, discoveredAt supplies the date and time.
    NewsSort.PUBLISHED -> parseNewsMoment(item.publishedAt)
        ?: item.publishedDate?.let { runCatching { NewsDisplayMoment(LocalDate.parse(it), null) }.getOrNull() }
        ?: parseNewsMoment(item.discoveredAt)
    // This sort never falls back to the published fields, so an unparsable or missing discoveredAt
    // leaves the row without a date.
    NewsSort.DISCOVERED -> parseNewsMoment(item.discoveredAt)
}

/** ISO-8601 offset date-time → local date and time in the system zone. */
private fun parseNewsMoment(value: String?): NewsDisplayMoment? = value?.let {
    // Any parse failure, such as a string without an offset, which OffsetDateTime.parse rejects,
    // becomes null instead of an exception thrown during composition.
    runCatching {
        // The offset in the text only fixes the instant; the shown day and hour come from the
        // device's default zone, so they can differ between devices set to different zones.
        val local = OffsetDateTime.parse(it).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
        NewsDisplayMoment(local.toLocalDate(), local.toLocalTime())
    }.getOrNull()
}
