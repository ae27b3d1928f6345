package ly.img.android.pesdk.utils

import java.lang.ref.WeakReference

/**
 * A set that holds its elements weakly; elements collected by the GC drop out by themselves.
 */
class WeakSet<T : Any> {
    private val references = ArrayList<WeakReference<T>>()

    /** Adds [obj] unless this very instance (by identity) is already in the set. */
    fun addOnceStrict(obj: T) {
        synchronized(references) {
            // Cleared references are pruned on every add, so the list does not grow with dead
            // entries.
            references.removeAll { it.get() == null }
            // Identity, not equals: two equal but distinct objects are both kept.
            if (references.none { it.get() === obj }) {
                references.add(WeakReference(obj))
            }
        }
    }

    /**
     * Visits the live elements. They are collected under the lock and visited after it, so
     * [block] may add to the set.
     */
    fun read(block: (T?) -> Unit) {
        // The strong list keeps every element alive while block runs, so block never receives
        // null.
        val elements = synchronized(references) { references.mapNotNull { it.get() } }
        elements.forEach(block)
    }
}
