package ru.syritix.app.data

/**
 * The news API's account, linked to the identity account by identitySubject.
 */
data class UserInfo(
    val id: Int,
    val identitySubject: String,
    val displayName: String,
    val role: String,
)
