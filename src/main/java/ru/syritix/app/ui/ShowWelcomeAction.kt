/*
 * Function object that shows the welcome screen through the view model when invoked.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class ShowWelcomeAction(private val vm: MainViewModel) : () -> Unit {
    override fun invoke(): Unit {
        vm.showWelcome()
    }
}
