// Stand-in for the GPU renderer (draws nothing).
package ly.img.android.opengl.egl

import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The render thread: a daemon thread that runs the queued blocks in order.
 */
class GLThread : Thread("GLThread") {
    private val queue = LinkedBlockingQueue<() -> Unit>()

    /** True when the thread runs below normal priority. */
    val lowPriority: Boolean get() = priority < NORM_PRIORITY

    init {
        isDaemon = true
    }

    override fun run() {
        while (!isInterrupted) {
            val block = try {
                queue.take()
            } catch (e: InterruptedException) {
                break
            }
            try {
                block()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun queueEvent(block: () -> Unit) {
        queue.put(block)
    }

    /**
     * Runs the block on this thread and waits for its result; null if the thread is not running.
     */
    fun <T> syncWithGlContext(block: () -> T): T? {
        if (currentThread() === this) return block()
        if (!isAlive) return null
        val task = FutureTask<T> { block() }
        queueEvent { task.run() }
        while (true) {
            try {
                return task.get(100, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                if (!isAlive) return null
            } catch (e: ExecutionException) {
                throw e.cause ?: e
            }
        }
    }
}
