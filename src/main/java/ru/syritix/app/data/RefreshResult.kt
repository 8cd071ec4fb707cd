/*
 * Carries a new access and refresh token pair, each with its own expiry value.
 */
package ru.syritix.app.data

data class RefreshResult(val accessToken: String, val refreshToken: String, val accessExpiresIn: Int, val refreshExpiresIn: Int)
