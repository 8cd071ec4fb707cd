/*
 * Registers a new account, trimming the email and display name but passing the password and the
 * three consent flags through untouched.
 */
package ru.syritix.app

import ru.syritix.app.data.RegistrationResult

internal suspend fun MainViewModel.registerIdentity(
    email: String,
    password: String,
    displayName: String,
    acceptBundle: Boolean,
    acceptPdn: Boolean,
    acceptMarketing: Boolean,
): RegistrationResult {
    return identity.register(
        email.trim(),
        password,
        displayName.trim(),
        acceptBundle,
        acceptPdn,
        acceptMarketing,
    )
}
