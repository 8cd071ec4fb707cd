/*
 * Logs in through the identity client, trimming surrounding whitespace from the email but leaving
 * the password unchanged.
 */
package ru.syritix.app

import ru.syritix.app.data.IdentitySessionResult

internal suspend fun MainViewModel.loginIdentityResult(email: String, password: String): IdentitySessionResult =
    identity.login(email.trim(), password)
