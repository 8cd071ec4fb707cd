/*
 * Logs out through the API, turning any thrown failure into a failed Result.
 */
package ru.syritix.app

internal suspend fun MainViewModel.logoutSession(appToken: String): Result<Unit> = runCatching {
    api.logout(appToken)
}
