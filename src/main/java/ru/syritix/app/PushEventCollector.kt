/*
 * Forwards each push event from a collected flow to the view model's onPushArrived handler.
 */
package ru.syritix.app

import kotlinx.coroutines.flow.FlowCollector

import ru.syritix.app.push.PushEvent

internal class PushEventCollector(private val viewModel: MainViewModel) : FlowCollector<PushEvent> {
    override suspend fun emit(value: PushEvent) {
        viewModel.onPushArrived(value)
    }
}
