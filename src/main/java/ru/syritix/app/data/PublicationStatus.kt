/*
 * Holds a total count together with latestId and latestModified; none of them may be null.
 */
package ru.syritix.app.data

data class PublicationStatus(
    val total: Int,
    val latestId: Int,
    val latestModified: String
)
