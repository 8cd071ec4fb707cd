/*
 * Function object that sends the view model back to login when invoked.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class ResetConfirmShowLoginAction(private val vm: MainViewModel) : () -> Unit {
    override fun invoke(): Unit {
        vm.showLogin()
    }
}
