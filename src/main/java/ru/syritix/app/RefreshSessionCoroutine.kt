/*
 * Suspends on the model's identity refresh call with the held refresh value and returns its
 * session result.
 */
package ru.syritix.app

import ru.syritix.app.data.IdentitySessionResult

internal class RefreshSessionCoroutine(
    private val model: MainViewModel,
    private val refresh: String,
) {
    suspend operator fun invoke(): IdentitySessionResult {
        return model.identity.refresh(refresh)
    }
}
