/*
 * Pairs a slug with a name; generated data-class equality compares both strings.
 */
package ru.syritix.app.data

data class PublicationTopic(
    val slug: String,
    val name: String
)
