/*
 * Declares six fixed enum constants; nothing here links or orders them beyond declaration order.
 */
package ru.syritix.app

enum class AuthScreen {
    WELCOME, LOGIN, REGISTER, VERIFY, RESET_REQUEST, RESET_CONFIRM
}
