/*
 * Function object that calls the view model's clearSources when invoked.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel

internal class SourceFilterClearSourcesAction(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.clearSources()
    }
}
