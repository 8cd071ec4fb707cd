/*
 * Shows a non-blank message in the snackbar and then clears it on the view model; null or blank
 * messages do nothing.
 */
package ru.syritix.app.ui

import androidx.compose.material3.SnackbarHostState
import ru.syritix.app.MainViewModel

internal suspend fun showMessageSnackbar(message: String?, snackbar: SnackbarHostState, vm: MainViewModel) {
    if (!message.isNullOrBlank()) {
        snackbar.showSnackbar(message)
        // This runs only after showSnackbar returns, and that call suspends until the snackbar is
        // dismissed.
        vm.clearMessage()
    }
}
