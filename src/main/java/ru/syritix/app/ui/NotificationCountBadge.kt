package ru.syritix.app.ui

import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Counts above 99 show as "99+". */
@Composable
internal fun NotificationCountBadge(count: Int) {
    Badge {
        Text(if (count > 99) "99+" else count.toString())
    }
}
