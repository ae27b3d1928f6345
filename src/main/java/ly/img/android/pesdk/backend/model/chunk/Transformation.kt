package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix
import kotlin.math.atan2

/**
 * Pooled [Matrix]. Obtain one through the companion and hand it back with [recycle].
 */
class Transformation private constructor() : Matrix(), Recyclable {

    override var alsoRecyclable: Recyclable? = null

    /** Pooled inverse of this matrix (identity if it is not invertible). */
    fun obtainInverted(): Transformation = obtain().also { invert(it) }

    /**
     * The inverse is recycled together with mark, so the caller need not recycle it.
     */
    fun obtainInvertedIn(mark: RecyclerMark): Transformation = obtainInverted().also { mark.add(it) }

    /**
     * Maps a rotation in degrees: adds the rotation of this matrix, or, when the matrix mirrors,
     * subtracts the rotation from it (a mirror reverses the turning direction).
     */
    fun mapRotation(rotation: Float): Float {
        val values = FloatArray(9)
        getValues(values)
        val scaleX = values[MSCALE_X]
        val skewX = values[MSKEW_X]
        val skewY = values[MSKEW_Y]
        val scaleY = values[MSCALE_Y]
        // Angle of the mapped x axis.
        val matrixRotation = Math.toDegrees(atan2(skewY, scaleX).toDouble()).toFloat()
        // A negative determinant of the 2x2 part means the matrix flips orientation. For example,
        // scale (-1, 1) gives -1.
        val isMirrored = scaleX * scaleY - skewX * skewY < 0
        // Example: a matrix rotated by 90 and a rotation of 30 give 120. If the matrix also
        // mirrors, they give 60.
        return if (isMirrored) matrixRotation - rotation else matrixRotation + rotation
    }

    override fun onRecycle() {
        reset()
    }

    override fun recycle() {
        Companion.recycle(this)
    }

    /**
     * Keeps up to 1000 idle matrices.
     */
    companion object : Recycler<Transformation>(1000, { Transformation() }) {
        /** A matrix that is not taken from the pool, for fields that live as long as their owner. */
        fun permanent() = Transformation()
    }
}
