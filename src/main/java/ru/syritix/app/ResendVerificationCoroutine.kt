/*
 * Asks the model's identity service to resend verification to the pending email.
 */
package ru.syritix.app

internal class ResendVerificationCoroutine(
    private val model: MainViewModel,
) {
    suspend operator fun invoke() {
        model.identity.resendVerification(model.pendingEmail)
    }
}
