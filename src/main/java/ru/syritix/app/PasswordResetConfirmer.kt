/*
 * Confirms a password reset for the view model's pending email using code and new password.
 */
package ru.syritix.app

internal class PasswordResetConfirmer(private val viewModel: MainViewModel, private val code: String, private val password: String) {
    suspend fun confirm() {
        viewModel.identity.confirmPasswordReset(viewModel.pendingEmail, code, password)
    }
}
