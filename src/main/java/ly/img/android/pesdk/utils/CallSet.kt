package ly.img.android.pesdk.utils

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Set of call targets kept in insertion order. Iterating works on a snapshot, so other threads may
 * add meanwhile.
 */
open class CallSet<T> : Iterable<T> {
    private val items = CopyOnWriteArrayList<T>()

    /**
     * A duplicate is ignored and returns false.
     */
    fun add(item: T): Boolean = items.addIfAbsent(item)

    fun clear() = items.clear()

    /**
     * CopyOnWriteArrayList iterators see the list as it was when created and never throw on
     * concurrent change.
     */
    override fun iterator(): Iterator<T> = items.iterator()
}
