package ru.syritix.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.syritix.app.data.SupportMessage

private val SupportDateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

/** User messages sit at the end, support replies at the start. */
@Composable
internal fun SupportMessageBubble(message: SupportMessage) {
    val mine = message.senderType == "user"
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Surface(
            modifier = Modifier.widthIn(max = 320.dp),
            shape = RoundedCornerShape(16.dp),
            color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(Modifier.padding(12.dp)) {
                Text(
                    text = if (mine) "Вы" else "Поддержка",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(message.body, style = MaterialTheme.typography.bodyMedium)
                Text(
                    text = formatSupportDate(message.createdAt),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** Unknown statuses are returned unchanged. */
internal fun supportStatusTitle(status: String): String = when (status) {
    "new" -> "Новое"
    "open", "in_progress" -> "В работе"
    "answered" -> "Есть ответ"
    "closed" -> "Закрыто"
    else -> status
}

/** ISO-8601 offset date-time → local "dd.MM.yyyy HH:mm"; unparsable input is returned as is. */
internal fun formatSupportDate(value: String): String = runCatching {
    OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).format(SupportDateFormat)
}.getOrDefault(value)
