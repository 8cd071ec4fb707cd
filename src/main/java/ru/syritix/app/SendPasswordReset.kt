/*
 * Requests a password reset for the given address after trimming surrounding whitespace.
 */
package ru.syritix.app

internal suspend fun MainViewModel.sendPasswordReset(email: String) {
    identity.requestPasswordReset(email.trim())
}
