/*
 * Records a URL for the span between start and end offsets.
 */
package ru.syritix.app.ui

private data class RichLinkToken(
    val start: Int,
    val end: Int,
    val url: String,
)
