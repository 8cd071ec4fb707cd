/*
 * Pairs access and refresh tokens and their lifetimes with the user's UserInfo.
 */
package ru.syritix.app.data

data class LoginResult(
    val accessToken: String,
    val refreshToken: String,
    val accessExpiresIn: Int,
    val refreshExpiresIn: Int,
    val user: UserInfo,
)
