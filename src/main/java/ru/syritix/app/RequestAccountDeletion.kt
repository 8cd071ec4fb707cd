/*
 * Asks the identity service to delete the account tied to the token.
 */
package ru.syritix.app

import ru.syritix.app.data.AccountDeletionResult

internal suspend fun MainViewModel.requestAccountDeletion(identityToken: String): AccountDeletionResult {
    return identity.requestAccountDeletion(identityToken)
}
