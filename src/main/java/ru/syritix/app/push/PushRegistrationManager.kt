/*
 * Wraps two Firebase task callbacks as suspending calls and runs them in sequence, so the
 * installation ID is requested only after the messaging register task succeeds. Each bridge
 * resumes its coroutine once, from either the success or the failure listener. A failure in either
 * step surfaces as an exception thrown from installationId.
 */
package ru.syritix.app.push

import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

internal class PushRegistrationManager {
    // Registers with FCM first, then reads the Firebase installation ID.
    suspend fun installationId(): String {
        // If registration throws, execution stops here and no installation ID is requested.
        ensureFcmRegistration()
        return firebaseInstallationId()
    }

    private suspend fun ensureFcmRegistration() {
        // Suspends until a listener fires; cancelling the caller does not cancel the underlying
        // register task.
        suspendCancellableCoroutine<Unit> { continuation ->
            FirebaseMessaging.getInstance().register()
                .addOnSuccessListener {
                    // Skips resuming a continuation that has already been cancelled.
                    if (continuation.isActive) {
                        continuation.resume(Unit)
                    }
                }
                .addOnFailureListener { error ->
                    if (continuation.isActive) {
                        continuation.resumeWithException(error)
                    }
                }
        }
    }

    private suspend fun firebaseInstallationId(): String = suspendCancellableCoroutine { continuation ->
        FirebaseInstallations.getInstance().id
            .addOnSuccessListener { installationId ->
                if (continuation.isActive) {
                    // A blank or whitespace-only ID is turned into a failure instead of being
                    // returned.
                    if (installationId.isBlank()) {
                        continuation.resumeWithException(
                            IllegalStateException("Firebase returned an empty installation ID"),
                        )
                    } else {
                        continuation.resume(installationId)
                    }
                }
            }
            .addOnFailureListener { error ->
                if (continuation.isActive) {
                    continuation.resumeWithException(error)
                }
            }
    }
}
