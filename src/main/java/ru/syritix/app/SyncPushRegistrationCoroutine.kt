/*
 * Registers this installation for identity push with the given token, sending the model's current
 * push master switch.
 */
package ru.syritix.app

internal class SyncPushRegistrationCoroutine(
    private val model: MainViewModel,
    private val identityToken: String,
    private val installationId: String,
) {
    suspend operator fun invoke() {
        model.identity.registerIdentityPush(
            identityToken,
            installationId,
            model.pushMasterEnabled,
        )
    }
}
