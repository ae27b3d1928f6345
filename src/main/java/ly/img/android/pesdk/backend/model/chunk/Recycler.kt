package ly.img.android.pesdk.backend.model.chunk

import android.util.Log
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Object pool, used as the companion base of pooled classes.
 *
 * @param maxPoolSize the most idle objects kept; more recycled objects are left to the GC.
 * @param factory creates a new object when the pool is empty.
 */
open class Recycler<T : Recyclable>(private val maxPoolSize: Int, private val factory: () -> T) {
    /**
     * Used as a stack, so obtain returns the most recently recycled object.
     */
    private val pool = ArrayList<T>()
    // Identity set of the pooled objects, so a double recycle cannot pool an object twice.
    private val pooled: MutableSet<T> = Collections.newSetFromMap(IdentityHashMap())

    fun obtain(): T {
        synchronized(pool) {
            if (pool.isNotEmpty()) {
                // Taking from the end avoids shifting the list.
                return pool.removeAt(pool.size - 1).also { pooled.remove(it) }
            }
        }
        // Runs outside the lock, so creating an object never blocks other threads on the pool.
        return factory()
    }

    /** Obtains an object that is recycled together with [mark]. */
    fun obtainIn(mark: RecyclerMark): T = obtain().also { mark.add(it) }

    fun recycle(obj: T) {
        // The reset happens before the object enters the pool, so no other thread can obtain it
        // half reset.
        obj.onRecycle()
        obj.alsoRecyclable?.let {
            // Cleared before the chained object is recycled, so a cycle of links ends instead of
            // recursing.
            obj.alsoRecyclable = null
            it.recycle()
        }
        synchronized(pool) {
            // When the pool is full the object is dropped. pooled.add is false for an object
            // already pooled, so it is never added twice.
            if (pool.size < maxPoolSize && pooled.add(obj)) {
                pool.add(obj)
            }
        }
    }

    /** Reports an object that was garbage collected without being recycled. */
    fun wastedObjectDetected(obj: T) {
        Log.w("Recycler", "${obj.javaClass.simpleName} was collected without recycle()")
    }
}
