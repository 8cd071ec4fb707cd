/*
 * Carries the outcome of a registration: the email, whether verification is required, and a
 * message.
 */
package ru.syritix.app.data

data class RegistrationResult(val email: String, val verificationRequired: Boolean, val message: String)
