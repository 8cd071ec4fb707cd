/*
 * Verifies an email code as an object invoked like a function.
 */
package ru.syritix.app

import ru.syritix.app.data.IdentitySessionResult

class VerifyEmailCall(
    private val model: MainViewModel,
    private val code: String,
) {
    /**
     * Reads model.pendingEmail when invoked, not at construction.
     */
    suspend operator fun invoke(): IdentitySessionResult = model.identity.verifyEmail(model.pendingEmail, code)
}
