package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import java.util.IdentityHashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.EventAccessorInterface
import ly.img.android.pesdk.backend.model.EventSetInterface

/**
 * Owns one bound instance of each state model, routes the events they send to the registered
 * listeners (through one [EventCaller] per event name and an [EventCallbackHolder]) and
 * remembers which events were sent, for the init calls of later listeners.
 */
class StateHandler @JvmOverloads constructor(
    context: Context,
    var product: IMGLYProduct = IMGLYProduct.PESDK
) : EventSetInterface {

    val id: String = UUID.randomUUID().toString()

    private val models = ConcurrentHashMap<Class<*>, StateObservable<*>>()
    private val eventCallers = ConcurrentHashMap<String, EventCaller>()
    private val callbackHolder = EventCallbackHolder()
    private val firedEvents: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Strong references to the wrappers, which EventCaller only holds weakly.
    private val listeners = IdentityHashMap<Any, List<EventCallWrapper>>()

    /**
     * Guarded by its own lock. The runnables themselves run on the main thread.
     */
    private val timeOuts = HashMap<Pair<Any?, Any>, Runnable>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    interface EventCallback {
        fun onStateChanged(event: String, isRevert: Boolean)
    }

    /** Returns the model of class [c], made with its no-argument constructor and bound on first use. */
    override fun <T : StateObservable<*>> getStateModel(c: Class<T>): T {
        // Lock-free read first. The second check under the lock makes only one instance per class.
        models[c]?.let { return c.cast(it) }
        synchronized(models) {
            models[c]?.let { return c.cast(it) }
            val model = try {
                // Needs a no-argument constructor; otherwise this throws IllegalStateException.
                c.getDeclaredConstructor().newInstance()
            } catch (e: ReflectiveOperationException) {
                throw IllegalStateException("Can't create state model $c", e)
            }
            // Stored before binding and the init calls, so a getStateModel for this class from
            // inside them returns this instance instead of making another.
            models[c] = model
            model.bindTo(this)
            registerSettingsEventListener(model)
            return model
        }
    }

    fun <T : Settings<*>> getSettingsModel(c: Class<T>): T = getStateModel(c)

    /**
     * Wires [obj] to its `$<SimpleName>_EventAccessor` classes (one per class of its superclass
     * chain that has one), then runs their init calls.
     */
    fun registerSettingsEventListener(obj: Any) {
        val wrappers = ArrayList<EventCallWrapper>()
        var cls: Class<*>? = obj.javaClass
        // Walks subclass first and stops before Any, so the wrappers and their init calls follow
        // that order.
        while (cls != null && cls != Any::class.java) {
            findAccessor(cls)?.let { wrappers.add(EventCallWrapper(obj, it, this)) }
            cls = cls.superclass
        }
        synchronized(listeners) {
            // Keyed by identity, so a second registration of the same object changes nothing.
            if (listeners.containsKey(obj)) return
            listeners[obj] = wrappers
        }
        for (wrapper in wrappers) {
            wrapper.accessor.synchronyCalls.keys.forEach { eventCaller(it).addSyncCall(wrapper) }
            wrapper.accessor.mainThreadCalls.keys.forEach { eventCaller(it).addMainCall(wrapper) }
            wrapper.accessor.workerThreadCalls.keys.forEach { eventCaller(it).addWorkCall(wrapper) }
        }
        // Init calls run only after all wrappers are wired, so events they send can reach this
        // object as well.
        wrappers.forEach { it.callInit() }
    }

    fun unregisterSettingsEventListener(obj: Any) {
        val wrappers = synchronized(listeners) { listeners.remove(obj) }
        // Inactive wrappers ignore calls at once. EventCaller holds them only weakly, so they can
        // then be collected.
        wrappers?.forEach { it.isActive = false }
    }

    /** Adds a callback for [events], or for all events if none are given. */
    fun addCallback(callback: EventCallback, vararg events: String) {
        callbackHolder.addCallback(callback, arrayOf(*events))
    }

    fun removeCallback(callback: EventCallback) {
        callbackHolder.removeCallback(callback)
    }

    /** Sends [event] to its listeners and callbacks; StateObservable.dispatchEvent ends here. */
    fun dispatchEvent(event: String, isRevert: Boolean) {
        // Recorded before the calls, so hasInitCall is already true for listeners reacting to this
        // event.
        firedEvents.add(event)
        eventCallers[event]?.callAll(isRevert)
        callbackHolder.triggerEventCall(event, isRevert)
    }

    override fun hasInitCall(event: String): Boolean = firedEvents.contains(event)

    override fun <T> setTimeOut(timeOut: Int, target: T, cb: EventSetInterface.TimeOutCallback<T>) {
        // Keyed by target and callback, so a new timeout for the same pair replaces the pending
        // one. Example: with 300 ms, calls at 0 and 100 ms run cb once, at 400 ms.
        val key = Pair<Any?, Any>(target, cb)
        val runnable = Runnable {
            // Removed before cb runs, so a setTimeOut made from inside cb stays scheduled.
            synchronized(timeOuts) { timeOuts.remove(key) }
            cb.run(this, target)
        }
        synchronized(timeOuts) {
            timeOuts.put(key, runnable)?.let { mainHandler.removeCallbacks(it) }
            // cb always runs on the main thread.
            mainHandler.postDelayed(runnable, timeOut.toLong())
        }
    }

    private fun eventCaller(event: String): EventCaller =
        eventCallers.getOrPut(event) { EventCaller(event) }

    companion object {
        private val accessors = ConcurrentHashMap<Class<*>, Any>()
        private val NO_ACCESSOR = Any()

        /**
         * Finds the handler of a view's Context, which must be (or wrap) a [StateHandlerContext].
         */
        @JvmStatic
        fun findInViewContext(context: Context): StateHandler {
            var current: Context? = context
            while (current != null) {
                // Follows ContextWrapper base contexts down until one owns a handler.
                if (current is StateHandlerContext) return current.stateHandler
                current = (current as? ContextWrapper)?.baseContext
            }
            throw IllegalStateException("The context $context has no StateHandler")
        }

        private fun findAccessor(cls: Class<*>): EventAccessorInterface? {
            val accessor = accessors.getOrPut(cls) {
                // Example: a.b.Foo looks for a.b.$Foo_EventAccessor, and a class without a package
                // looks for $Foo_EventAccessor.
                val name = cls.name.substringBeforeLast('.', "").let { if (it.isEmpty()) "" else "$it." } +
                    "$" + cls.simpleName + "_EventAccessor"
                try {
                    Class.forName(name, true, cls.classLoader).getDeclaredConstructor().newInstance()
                } catch (e: ClassNotFoundException) {
                    // Classes without an accessor are cached as NO_ACCESSOR, so the lookup runs
                    // only once per class.
                    NO_ACCESSOR
                }
            }
            return accessor as? EventAccessorInterface
        }
    }
}
