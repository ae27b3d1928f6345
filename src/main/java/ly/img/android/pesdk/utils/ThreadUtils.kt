package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import ly.img.android.opengl.egl.GLThread
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Main-thread and worker-thread helpers, and the shared GL render thread.
 */
class ThreadUtils private constructor() {

    /** A runnable meant for the main thread. */
    abstract class MainThreadRunnable : Runnable

    /**
     * A worker runnable. Invoking it queues it on the worker of its [groupId]; runnables of the
     * same group run one after another in queue order.
     */
    abstract class SequencedThreadRunnable(val groupId: String) : Runnable {
        operator fun invoke() {
            // Every runnable of a group goes to the same single-thread worker, so they run in
            // queue order.
            workerOf(groupId).execute(this)
        }
    }

    /**
     * A worker runnable that replaces a pending runnable with the same [id]: of several invoked
     * before the worker gets to them, only the last one runs.
     */
    class ReplaceRunnable(val id: String, private val block: () -> Unit) : Runnable {
        override fun run() = block()

        operator fun invoke() {
            // Only the first of a burst queues a task; it runs whichever runnable is pending then.
            if (pendingReplace.put(id, this) == null) {
                workerOf(REPLACE_GROUP_PREFIX + id).execute {
                    // Takes the latest runnable at run time. An invoke after this remove queues a
                    // new task.
                    pendingReplace.remove(id)?.run()
                }
            }
        }
    }

    /**
     * Hands a result from a job thread to a thread that busy-waits for it.
     */
    class HotWaitThreadSync<T> {
        @Volatile
        private var isDone = true

        @Volatile
        private var result: T? = null

        fun startJob() {
            // Must be called before the job starts, else waitForJob may return the previous result
            // at once.
            isDone = false
        }

        fun jobDone(result: T) {
            this.result = result
            // The result is written before the volatile flag, so a waiter that sees isDone also
            // sees the result.
            isDone = true
        }

        @Suppress("UNCHECKED_CAST")
        fun waitForJob(): T {
            // Spins with yield instead of blocking. It returns at once if no job was started,
            // since isDone starts true.
            while (!isDone) Thread.yield()
            return result as T
        }
    }

    companion object {
        private const val REPLACE_GROUP_PREFIX = "ReplaceRunnable:"
        private val workers = ConcurrentHashMap<String, Executor>()
        private val pendingReplace = ConcurrentHashMap<String, ReplaceRunnable>()

        private var glRender: GLThread? = null

        /** One single-thread worker per group; its thread ends after a while without work. */
        private fun workerOf(group: String): Executor = workers.getOrPut(group) {
            // One thread, an unbounded queue and a 10 s keep-alive. The thread is a daemon so it
            // does not keep the process alive.
            ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, LinkedBlockingQueue()) { runnable ->
                Thread(runnable, group).apply { isDaemon = true }
            }.apply { allowCoreThreadTimeOut(true) }
        }

        private val mainLooper: Looper get() = Looper.getMainLooper()
        private val mainHandler by lazy { Handler(mainLooper) }

        @JvmStatic
        fun thisIsUiThread(): Boolean = mainLooper.thread === Thread.currentThread()

        /** Runs [runnable] at once when on the main thread, otherwise posts it there. */
        @JvmStatic
        fun runOnMainThread(runnable: Runnable) {
            if (thisIsUiThread()) {
                runnable.run()
            } else {
                mainHandler.post(runnable)
            }
        }

        /** Always queues [runnable] on the main thread, even when called from it. */
        @JvmStatic
        fun postToMainThread(runnable: MainThreadRunnable) {
            mainHandler.post(runnable)
        }

        /** The shared GL render thread, created and started on first use. */
        @JvmStatic
        @Synchronized
        fun getGlRender(): GLThread = glRender ?: GLThread().also {
            it.start()
            glRender = it
        }

        @JvmStatic
        @Synchronized
        fun getGlRenderIfExists(): GLThread? = glRender

        /** Makes sure the GL render thread exists for a use such as an export. */
        @JvmStatic
        fun acquireGlRender() {
            getGlRender()
        }

        /** Ends a use begun by [acquireGlRender]; the shared thread lives as long as the process. */
        @JvmStatic
        fun saveReleaseGlRender() = Unit
    }
}
