/*
 * Draws one support ticket as a clickable card and serves as a lazy list's item content, receiving
 * a scope and an index. The index selects the ticket from items, and an index outside items
 * throws. Tapping the card runs a SupportTicketOpenAction bound to the view model and that ticket.
 * Inside the card, a column stacks the subject with an unread badge, the status label, an optional
 * preview of the last message and a footer with the public id and update date.
 */
package ru.syritix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.syritix.app.MainViewModel
import ru.syritix.app.data.SupportTicketSummary

class SupportScreenTicketItem(
    private val items: List<SupportTicketSummary>,
    private val vm: MainViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val ticket = items[index]
        // Remembered per view model and ticket, so recomposition reuses the same click handler
        // until either one changes.
        val onTicketClick = remember(vm, ticket) { SupportTicketOpenAction(vm, ticket) }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onTicketClick),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(
                modifier = Modifier.padding(15.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1f gives the subject all the row width the badge leaves, which keeps
                    // the badge at the row's end.
                    Text(
                        text = ticket.subject,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    // The badge appears only for a positive unread count; zero hides it.
                    if (ticket.unreadCount > 0) {
                        NotificationCountBadge(count = ticket.unreadCount)
                    }
                }
                Text(
                    text = supportStatusTitle(ticket.status),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // A null or blank preview is skipped entirely; otherwise it is clipped to two
                // lines with an ellipsis.
                ticket.lastMessage?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        text = it,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The footer joins the public id and the formatted update date with a middle-dot
                // separator.
                Text(
                    text = "${ticket.publicId} · ${formatSupportDate(ticket.updatedAt)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
