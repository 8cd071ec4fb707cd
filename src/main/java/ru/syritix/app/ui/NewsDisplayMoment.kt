/*
 * Holds a date together with a time that may be null.
 */
package ru.syritix.app.ui

import java.time.LocalDate
import java.time.LocalTime

internal data class NewsDisplayMoment(
    val date: LocalDate,
    val time: LocalTime?,
)
