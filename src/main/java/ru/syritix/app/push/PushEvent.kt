package ru.syritix.app.push

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * One received push: kind is "news", "publication", "offer" or "support"; entityId or entityKey
 * names what it is about.
 */
data class PushEvent(
    val kind: String,
    val entityId: Int?,
    val entityKey: String?,
    val title: String,
    val body: String,
)

/**
 * Carries pushes from the messaging service to a running app; nothing is kept for late collectors.
 */
object PushEvents {
    private val mutable = MutableSharedFlow<PushEvent>(extraBufferCapacity = 16)
    val flow: SharedFlow<PushEvent> = mutable

    fun publish(event: PushEvent) {
        mutable.tryEmit(event)
    }
}
