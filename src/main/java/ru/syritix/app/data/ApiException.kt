/*
 * Exception that carries a numeric status code alongside its message.
 */
package ru.syritix.app.data

class ApiException(val statusCode: Int, message: String) : Exception(message)
