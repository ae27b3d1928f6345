package ly.img.android.pesdk.backend.model

import java.util.concurrent.CopyOnWriteArraySet

/**
 * One clip of a composition, placed in the global timeline from [globalStartInNano] to
 * [globalEndInNano]. Listeners hear of every trim.
 */
class CompositionPart(globalStartInNano: Long, globalEndInNano: Long) {

    /**
     * Volatile, so readers on other threads see the latest trim. Only trim writes it.
     */
    @Volatile
    var globalStartInNano: Long = globalStartInNano
        private set

    @Volatile
    var globalEndInNano: Long = globalEndInNano
        private set

    /**
     * Copy-on-write, so a listener may add or remove listeners while it is being notified.
     */
    private val listeners = CopyOnWriteArraySet<CompositionPartUpdateListener>()

    fun addListener(listener: CompositionPartUpdateListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: CompositionPartUpdateListener) {
        listeners.remove(listener)
    }

    /**
     * Moves the clip's window and notifies the listeners if it changed.
     */
    fun trim(startInNano: Long, endInNano: Long) {
        // An unchanged window does not notify anyone.
        if (startInNano == globalStartInNano && endInNano == globalEndInNano) return
        globalStartInNano = startInNano
        globalEndInNano = endInNano
        // Listeners run on the calling thread, after both bounds are set.
        listeners.forEach { it.onCompositionPartTrimUpdated(this) }
    }
}
