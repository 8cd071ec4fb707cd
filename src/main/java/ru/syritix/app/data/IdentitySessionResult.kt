/*
 * Groups a session id, access and refresh tokens with their lifetimes, and the identity's subject,
 * email, name, role and email-verified flag.
 */
package ru.syritix.app.data

data class IdentitySessionResult(
    val sessionId: String,
    val accessToken: String,
    val refreshToken: String,
    val accessExpiresIn: Int,
    val refreshExpiresIn: Int,
    val identitySubject: String,
    val email: String,
    val displayName: String,
    val role: String,
    val isEmailVerified: Boolean,
)
