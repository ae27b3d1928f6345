package ly.img.android.pesdk.backend.model.chunk

/**
 * A pooled object. [recycle] hands it back to its pool; [alsoRecyclable] is recycled with it.
 */
interface Recyclable {
    /**
     * Recycled right after this object; it is cleared first, so each chained object is recycled
     * only once per call.
     */
    var alsoRecyclable: Recyclable?

    /** Resets the state before the object goes back to the pool. */
    fun onRecycle()

    /**
     * Hands the object back to its pool, where a later obtain can return it again.
     */
    fun recycle()
}
