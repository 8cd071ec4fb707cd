/*
 * Models session status: loading, guest, logged out, or logged in with UserInfo.
 */
package ru.syritix.app

import ru.syritix.app.data.UserInfo

sealed interface SessionState {
    data object Loading : SessionState
    data object Guest : SessionState
    data object LoggedOut : SessionState
    data class LoggedIn(val user: UserInfo) : SessionState
}
