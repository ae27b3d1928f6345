package ly.img.android.pesdk.backend.model.state.manager

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

class EventCallbackHolder {

    private val lock = ReentrantReadWriteLock()

    // List of all callbacks attached to specific event, callbacks without events are stored under the null key
    private val eventCallbacks = mutableMapOf<String?, MutableList<StateHandler.EventCallback>>()

    // Events each callback is registered for
    private val callbackEvents = mutableMapOf<StateHandler.EventCallback, Array<String>>()


    /**
     * Add an EventCallback to listen for event calls.
     * A callback without events listens for all events.
     *
     * @param callback EventCallback to called if event is submitted
     * @param events   the events to listen for any
     */
    fun addCallback(callback: StateHandler.EventCallback, events: Array<String>) = lock.write {
        // Replaces any earlier event list for this callback without unregistering it from the old
        // events, so adding the same callback twice leaves stale entries and duplicate calls.
        callbackEvents[callback] = events
        if (events.isNotEmpty()) {
            for (ev in events) {
                eventCallbacks.getOrPut(ev) { mutableListOf() }.add(callback)
            }
        } else {
            eventCallbacks.getOrPut(null) { mutableListOf() }.add(callback)
        }
    }

    /**
     * Removes a Callback.
     * Does nothing if the callback not added.
     */
    fun removeCallback(callback: StateHandler.EventCallback) = lock.write {
        val events = callbackEvents.remove(callback)

        // A callback that was never added also lands here, and removing it from the null list is
        // then a no-op.
        if (events.isNullOrEmpty()) {
            eventCallbacks[null]?.remove(callback)
        } else {
            events.forEach { event ->
                eventCallbacks[event]?.remove(callback)
            }
        }
    }

    /**
     * Call event.
     *
     * @param event the event
     */
    fun triggerEventCall(event: String, isRevert: Boolean) = lock.read {
        // Callbacks registered for all events run first, then those for this specific event, all
        // under the read lock.
        eventCallbacks[null]?.forEach { callback -> callback.onStateChanged(event, isRevert) }
        eventCallbacks[event]?.forEach { callback -> callback.onStateChanged(event, isRevert) }
    }

}
