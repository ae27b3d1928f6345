package ly.img.android.pesdk.utils

import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * A point in a source space and the same point in a destination space, linked by a
 * transformation that maps source to destination. Pooled: obtain it and recycle it.
 */
class TransformedVector private constructor() : Recyclable {
    /**
     * Holds the inverse of the last transformation given, since every query maps a destination
     * point back to source space.
     */
    private val inverted = Transformation.permanent()
    private val point = FloatArray(2)
    private var sourceScaleX = 1f
    private var sourceScaleY = 1f

    var sourcePositionX = 0f
        private set
    var sourcePositionY = 0f
        private set

    override var alsoRecyclable: Recyclable? = null

    /**
     * @param transformation maps source to destination coordinates.
     * @param sourceScaleX, sourceScaleY source units per transformed unit (1 for none).
     */
    fun updateTransformation(transformation: Transformation, sourceScaleX: Int, sourceScaleY: Int) {
        this.sourceScaleX = sourceScaleX.toFloat()
        this.sourceScaleY = sourceScaleY.toFloat()
        // The inverse is written into the held matrix, so later changes to the passed
        // transformation have no effect until the next update.
        transformation.invert(inverted)
    }

    fun updateTransformation(transformation: Transformation) = updateTransformation(transformation, 1, 1)

    /** Sets the destination point; the source point follows through the inverse transformation. */
    fun setDestinationPosition(x: Float, y: Float) {
        point[0] = x
        point[1] = y
        inverted.mapPoints(point)
        // The scale is applied after the inverse mapping. For example, if the inverse maps (10,
        // 20) to (5, 5), a scale of 2 gives the source point (10, 10).
        sourcePositionX = point[0] * sourceScaleX
        sourcePositionY = point[1] * sourceScaleY
    }

    fun setDestination(x: Float, y: Float) = setDestinationPosition(x, y)

    /**
     * Returns the vector to the state of a fresh instance, so the next obtain from the pool starts
     * clean.
     */
    override fun onRecycle() {
        inverted.reset()
        sourceScaleX = 1f
        sourceScaleY = 1f
        sourcePositionX = 0f
        sourcePositionY = 0f
    }

    override fun recycle() {
        Companion.recycle(this)
    }

    /**
     * Keeps at most 100 idle instances for reuse.
     */
    companion object : Recycler<TransformedVector>(100, { TransformedVector() })
}
