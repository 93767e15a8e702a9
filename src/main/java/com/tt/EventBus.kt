/*
 * Broadcasts push notifications through a shared flow that replays the latest one, so late
 * collectors still receive the most recent event.
 */
package com.tt

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class EventBus {
    private val _events = MutableSharedFlow<PushNotification>(replay = 1)
    val events: SharedFlow<PushNotification> = _events.asSharedFlow()

    suspend fun invokeEvent(event: PushNotification) {

        _events.emit(event)
    }
}
