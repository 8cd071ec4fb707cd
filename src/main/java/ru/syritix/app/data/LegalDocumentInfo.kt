/*
 * Describes one legal document by code, version, title, link, and whether it is required.
 */
package ru.syritix.app.data

data class LegalDocumentInfo(
    val code: String,
    val version: String,
    val title: String,
    val url: String,
    val required: Boolean,
)
