package ly.img.android.pesdk.backend.model.chunk

/**
 * Collects pooled objects so that they can be recycled together with one [recycle] call.
 */
class RecyclerMark private constructor() : Recyclable {
    private val marked = ArrayList<Recyclable>()

    override var alsoRecyclable: Recyclable? = null

    fun add(obj: Recyclable) {
        marked.add(obj)
    }

    override fun onRecycle() {
        // Each marked object is recycled once. Clearing afterwards stops the pooled mark from
        // keeping them.
        for (obj in marked) obj.recycle()
        marked.clear()
    }

    /** Recycles everything added, then the mark itself. */
    override fun recycle() {
        Companion.recycle(this)
    }

    /**
     * Keeps up to 100 idle marks.
     */
    companion object : Recycler<RecyclerMark>(100, { RecyclerMark() })
}
