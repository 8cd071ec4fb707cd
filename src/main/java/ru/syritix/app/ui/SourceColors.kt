package ru.syritix.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

private val DefaultSourceColor = Color(0xFF5B7394)

/** Parses "#RRGGBB" or "#AARRGGBB"; null or invalid input gives the default blue-grey. */
internal fun sourceColor(hex: String?): Color {
    val value = hex?.trim()?.takeIf { it.startsWith("#") } ?: return DefaultSourceColor
    return runCatching { Color(android.graphics.Color.parseColor(value)) }.getOrDefault(DefaultSourceColor)
}

/** fraction 0 gives first, 1 gives second. */
internal fun mixColors(first: Color, second: Color, fraction: Float): Color = lerp(first, second, fraction)
