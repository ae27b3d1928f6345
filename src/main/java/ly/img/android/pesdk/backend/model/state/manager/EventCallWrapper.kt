package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.pesdk.backend.model.EventAccessorInterface
import ly.img.android.pesdk.backend.model.EventSetInterface

/**
 * Binds a listener object to one of its event accessors. Inactive once unregistered, so calls
 * stop before the weak references in EventCaller are cleared.
 */
class EventCallWrapper(
    val obj: Any,
    val accessor: EventAccessorInterface,
    private val eventSet: EventSetInterface
) {
    /**
     * Volatile because unregistering may run on another thread than the calls that read it.
     */
    @Volatile
    var isActive = true

    fun callSync(event: String, isRevert: Boolean) = call(accessor.synchronyCalls[event], isRevert)

    fun callMain(event: String, isRevert: Boolean) = call(accessor.mainThreadCalls[event], isRevert)

    fun callWork(event: String, isRevert: Boolean) = call(accessor.workerThreadCalls[event], isRevert)

    fun callInit() = call(accessor.initCall, false)

    @Suppress("UNCHECKED_CAST")
    private fun call(call: EventAccessorInterface.Call<*>?, isRevert: Boolean) {
        // A null call means the accessor has no handler for this event on this thread, so it is
        // ignored.
        if (isActive && call != null) {
            (call as EventAccessorInterface.Call<Any>).run(eventSet, obj, isRevert)
        }
    }
}
