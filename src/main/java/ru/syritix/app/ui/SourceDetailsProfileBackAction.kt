/*
 * Function object that calls the view model's profileBack when invoked.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class SourceDetailsProfileBackAction(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.profileBack()
    }
}
