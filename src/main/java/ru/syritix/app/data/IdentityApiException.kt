/*
 * Exception that carries a numeric status code and an optional error code, which may be null, with
 * its message.
 */
package ru.syritix.app.data

class IdentityApiException(
    val statusCode: Int,
    val code: String?,
    message: String,
) : Exception(message)
