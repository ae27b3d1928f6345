/*
 * Sends one named event to three groups of EventCallWrapper held in weak sets: one group is called
 * at once, one on the main thread and one through a sequenced worker runnable. callAll calls the
 * sync group, then starts the worker pass and the main pass. Each pass is guarded by an
 * AtomicBoolean, so only one pass per thread and revert mode waits at a time. callFromMainThread
 * and callFromWorkerThread clear their flag before reading their set.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.annotation.SuppressLint
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.WeakSet

/**
 * Dispatches one event to the registered [EventCallWrapper]s,
 * synchronously, on the main thread and on a worker thread.
 *
 * @param event     The event to call
 */
class EventCaller(
    private val event: String
) {
    private val objects = WeakSet<EventCallWrapper>()
    private val mainThreadObjects = WeakSet<EventCallWrapper>()
    private val workerThreadObjects = WeakSet<EventCallWrapper>()

    /**
     * A flag is true while a pass for its thread and revert mode has been requested but not
     * started; compareAndSet in callAll sets it and the call methods clear it.
     */
    private val waitForMainThreadCalled = AtomicBoolean(false)
    private val waitForMainThreadRevertCalled = AtomicBoolean(false)
    private val waitForWorkerThreadCalled = AtomicBoolean(false)
    private val waitForWorkerThreadRevertCalled = AtomicBoolean(false)

    private val mainThreadRunnable = object : ThreadUtils.MainThreadRunnable() {
        @MainThread
        override fun run() = callFromMainThread(false)
    }

    private val mainThreadRunnableRevert = object : ThreadUtils.MainThreadRunnable() {
        @MainThread
        override fun run() = callFromMainThread(true)
    }

    /**
     * The normal and revert passes are separate runnables, so each can wait for its turn on its
     * own.
     */
    private val workerEventThread = object :
        ThreadUtils.SequencedThreadRunnable("callWorkerEventsFromMainThread") {
        @WorkerThread
        override fun run() = callFromWorkerThread(false)
    }

    private val workerEventRevertThread = object :
        ThreadUtils.SequencedThreadRunnable("callWorkerEventsFromMainThread") {
        @WorkerThread
        override fun run() = callFromWorkerThread(true)
    }

    /**
     * The call will be executed directly.
     */
    fun addSyncCall(obj: EventCallWrapper) {
        objects.addOnceStrict(obj)
    }

    /**
     * The call will be executed on the main thread.
     */
    fun addMainCall(obj: EventCallWrapper) {
        mainThreadObjects.addOnceStrict(obj)
    }

    /**
     * The call will be executed on a worker thread.
     */
    fun addWorkCall(obj: EventCallWrapper) {
        workerThreadObjects.addOnceStrict(obj)
    }

    /**
     * Call all instances for this state in [objects] queue.
     */
    @SuppressLint("WrongThread")
    @AnyThread
    fun callAll(isRevert: Boolean) {
        // Sync wrappers run on the caller's thread before either pass is requested; null entries
        // are skipped.
        objects.read { entity ->
            entity?.callSync(event, isRevert)
        }


        // Example: three callAll(false) calls on the UI thread before the worker pass starts set
        // the flag once, so each worker wrapper gets one callWork.
        if (isRevert) {
            if (waitForWorkerThreadRevertCalled.compareAndSet(false, true)) {
                if (ThreadUtils.thisIsUiThread()) {
                    workerEventRevertThread()
                } else {
                    // Off the UI thread the worker pass runs on the calling thread and ends before
                    // the main pass is requested.
                    workerEventRevertThread.run()
                }
            }
        } else {
            if (waitForWorkerThreadCalled.compareAndSet(false, true)) {
                if (ThreadUtils.thisIsUiThread()) {
                    workerEventThread()
                } else {
                    workerEventThread.run()
                }
            }
        }

        if (isRevert) {
            if (waitForMainThreadRevertCalled.compareAndSet(false, true)) {
                ThreadUtils.runOnMainThread(mainThreadRunnableRevert)
            }
        } else {
            if (waitForMainThreadCalled.compareAndSet(false, true)) {
                ThreadUtils.runOnMainThread(mainThreadRunnable)
            }
        }
    }

    @MainThread
    fun callFromMainThread(isRevert: Boolean) {
        if (isRevert) {
            // The flag is cleared before reading, so a callAll made while wrappers run starts
            // another pass and the change is not lost.
            waitForMainThreadRevertCalled.set(false)
        } else {
            waitForMainThreadCalled.set(false)
        }

        mainThreadObjects.read { entity ->
            entity?.callMain(event, isRevert)
        }
    }

    @WorkerThread
    fun callFromWorkerThread(isRevert: Boolean) {
        if (isRevert) {
            waitForWorkerThreadRevertCalled.set(false)
        } else {
            waitForWorkerThreadCalled.set(false)
        }

        workerThreadObjects.read { entity ->
            entity?.callWork(event, isRevert)
        }
    }
}
