/*
 * Tests how state events reach listeners: an EventCaller that fans out to sync, main-thread and
 * worker calls, the callback holder's ordering, listener registration through the StateHandler
 * with replay for late listeners, and model lookup. A hand-written accessor binds a Probe, so
 * every call that is delivered leaves a "tag:isRevert" string, and the tests compare these strings
 * in order. Worker delivery is controlled by queuing runnables in the sequenced thread group the
 * event caller uses. One runnable blocks until a latch opens, and another signals once everything
 * queued before it has run.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.net.Uri
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import ly.img.android.pesdk.backend.model.EventAccessorInterface
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.utils.ThreadUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A listener that logs its calls; wired by `$Probe_EventAccessor` below. */
class Probe {
    /**
     * Synchronized because worker-group calls append from other threads while the test thread
     * reads and clears the list.
     */
    val calls = java.util.Collections.synchronizedList(mutableListOf<String>())
}

/**
 * Maps the one event name to three recording calls, one per delivery kind, so each entry in
 * Probe.calls shows which path ran it and with which revert flag.
 */
class `$Probe_EventAccessor` : EventAccessorInterface {
    private fun call(tag: String) = EventAccessorInterface.Call<Probe> { _, probe, isRevert -> probe.calls += "$tag:$isRevert" }
    private val sync = hashMapOf<String, EventAccessorInterface.Call<*>>(EVENT to call("sync"))
    private val main = hashMapOf<String, EventAccessorInterface.Call<*>>(EVENT to call("main"))
    private val work = hashMapOf<String, EventAccessorInterface.Call<*>>(EVENT to call("work"))

    override fun getSynchronyCalls(): Map<String, EventAccessorInterface.Call<*>> = sync
    override fun getMainThreadCalls(): Map<String, EventAccessorInterface.Call<*>> = main
    override fun getWorkerThreadCalls(): Map<String, EventAccessorInterface.Call<*>> = work
    /**
     * Records "init" only when the caller reports an init call for EVENT. In the listener test
     * this happens for a listener registered after the source was already set, and not for one
     * registered before.
     */
    override fun getInitCall() = EventAccessorInterface.Call<Probe> { caller, probe, _ ->
        if (caller.hasInitCall(EVENT)) probe.calls += "init"
    }

    companion object {
        /**
         * The same name the LoadSettings.source setter raises, so this accessor serves both direct
         * EventCaller use and real settings changes.
         */
        const val EVENT = "LoadSettings.SOURCE"
    }
}

@RunWith(RobolectricTestRunner::class)
class EventWiringTest {
    private val handler = StateHandler(RuntimeEnvironment.getApplication())

    /**
     * join makes the caller wait, so anything the block appended is visible on return; main-thread
     * calls made from the block stay queued until the main looper is idled.
     */
    private fun onWorker(block: () -> Unit) = Thread(block).apply { start(); join() }

    /** Blocks the worker group EventCaller uses until the returned latch is counted down. */
    private fun blockWorker(): CountDownLatch {
        // The gate runnable sits at the head of the sequenced group, so worker calls posted after
        // it wait and can pile up before any of them runs.
        val gate = CountDownLatch(1)
        object : ThreadUtils.SequencedThreadRunnable("callWorkerEventsFromMainThread") {
            override fun run() {
                gate.await()
            }
        }()
        return gate
    }

    private fun awaitWorker() {
        val done = CountDownLatch(1)
        // Because it is sequenced after every earlier runnable in the group, its countDown means
        // all queued worker calls have finished; the 5 second bound turns a hang into a test
        // failure.
        object : ThreadUtils.SequencedThreadRunnable("callWorkerEventsFromMainThread") {
            override fun run() = done.countDown()
        }()
        assertTrue(done.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun eventCallerRunsSyncInlineAndCoalescesMainAndWorkerBursts() {
        val probe = Probe()
        val wrapper = EventCallWrapper(probe, `$Probe_EventAccessor`(), handler)
        val caller = EventCaller(`$Probe_EventAccessor`.EVENT)
        caller.addSyncCall(wrapper)
        caller.addMainCall(wrapper)
        caller.addWorkCall(wrapper)

        // Blocking the worker first lets all four callAll requests reach the queue while it is
        // still busy.
        val gate = blockWorker()
        repeat(3) { caller.callAll(false) }
        caller.callAll(true)
        // On the test (main) thread, sync and main calls run inline once per callAll: three with
        // false, then one with true, eight entries in all.
        assertEquals(listOf("sync:false", "main:false", "sync:false", "main:false", "sync:false", "main:false", "sync:true", "main:true"), probe.calls.toList())
        gate.countDown()
        awaitWorker()
        // The four queued worker requests collapse to one per revert flag: one false and one true.
        assertEquals(listOf("work:false", "work:true"), probe.calls.filter { it.startsWith("work") })

        probe.calls.clear()
        // Off the main thread the roles swap: worker calls run inline four times, while main calls
        // wait for the looper.
        onWorker { repeat(3) { caller.callAll(false) }; caller.callAll(true) }
        assertEquals(4, probe.calls.count { it.startsWith("work") })
        assertEquals(0, probe.calls.count { it.startsWith("main") })
        shadowOf(Looper.getMainLooper()).idle()
        // Idling the looper delivers the main calls, again collapsed to one false and one true.
        assertEquals(listOf("main:false", "main:true"), probe.calls.filter { it.startsWith("main") })
    }

    @Test
    fun callbackHolderRunsAllEventCallbacksFirst() {
        val order = mutableListOf<String>()
        fun callback(name: String) = object : StateHandler.EventCallback {
            override fun onStateChanged(event: String, isRevert: Boolean) {
                order += "$name:$event"
            }
        }
        val holder = EventCallbackHolder()
        val specific = callback("specific")
        holder.addCallback(specific, arrayOf("A"))
        // An empty event array subscribes the callback to every event.
        holder.addCallback(callback("all"), arrayOf())
        holder.triggerEventCall("A", false)
        holder.triggerEventCall("B", false)
        holder.removeCallback(specific)
        holder.triggerEventCall("A", false)
        // Catch-all callbacks run before event-specific ones, even though the specific one was
        // added first. B reaches only the catch-all, and after removal so does A.
        assertEquals(listOf("all:A", "specific:A", "all:B", "all:A"), order)
    }

    @Test
    fun registeredListenersGetEventsAndInitReplay() {
        val loadSettings = handler.getSettingsModel(LoadSettings::class.java)
        val probe = Probe()
        handler.registerSettingsEventListener(probe)
        // Registering fires nothing while the event has not yet happened.
        assertEquals(emptyList<String>(), probe.calls.toList())

        val gate = blockWorker()
        loadSettings.source = Uri.parse("file:///a.jpg")
        // Sync and main calls are delivered during the setter; the worker call waits on the gate.
        assertEquals(listOf("sync:false", "main:false"), probe.calls.toList())
        gate.countDown()
        awaitWorker()
        assertEquals("work:false", probe.calls.last())

        val late = Probe()
        handler.registerSettingsEventListener(late)
        // A listener that joins after the event gets only the init replay, not the sync, main or
        // worker calls.
        assertEquals(listOf("init"), late.calls.toList())

        handler.unregisterSettingsEventListener(probe)
        probe.calls.clear()
        loadSettings.source = Uri.parse("file:///b.jpg")
        // Draining the worker group shows that no delayed worker call reaches the unregistered
        // probe either.
        awaitWorker()
        assertEquals(emptyList<String>(), probe.calls.toList())

        val history = handler.getStateModel(HistoryState::class.java)
        val transform = handler.getSettingsModel(TransformSettings::class.java)
        history.saveInitialState(TransformSettings::class.java, transform.createSaveState())
        assertNotNull(history.getInitialState(TransformSettings::class.java))
        // A new source drops the saved initial transform state, as the null check below shows.
        loadSettings.source = Uri.parse("file:///c.jpg")
        assertNull(history.getInitialState(TransformSettings::class.java))
    }

    @Test
    fun stateHandlerResolveGivesOneInstancePerClass() {
        val bindable = object : StateHandlerBindable {
            override lateinit var stateHandler: StateHandler
            // The delegate resolves this from the bound handler, and it is the same instance
            // getStateModel hands out.
            val transform by stateHandlerResolve<TransformSettings>()
        }
        bindable.bindStateHandler(handler)
        assertSame(handler.getStateModel(TransformSettings::class.java), bindable.transform)
        assertSame(handler.getStateModel(LoadState::class.java), handler.getStateModel(LoadState::class.java))

        try {
            // A model built directly, not through a handler, has no handler to look models up in,
            // so the lookup throws.
            TransformSettings().getStateModel(LoadState::class.java)
            fail()
        } catch (e: StateObservable.StateUnboundedException) {
        }
    }
}
