/*
 * Function object that closes the reader through the view model when invoked.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class CloseReaderAction(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.closeReader()
    }
}
