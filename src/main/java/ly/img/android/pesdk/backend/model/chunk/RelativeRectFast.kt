package ly.img.android.pesdk.backend.model.chunk

import java.io.Serializable
import kotlin.math.abs

/**
 * A rect in coordinates relative to an image (0..1), compared with a tolerance by [similar].
 */
data class RelativeRectFast(
    var left: Float = 0f,
    var top: Float = 0f,
    var right: Float = 0f,
    var bottom: Float = 0f
) : Serializable {

    /** True when [other] is a RelativeRectFast whose edges all lie within [TOLERANCE] of these. */
    fun similar(other: Any?): Boolean = other is RelativeRectFast &&
            abs(left - other.left) <= TOLERANCE &&
            abs(top - other.top) <= TOLERANCE &&
            abs(right - other.right) <= TOLERANCE &&
            abs(bottom - other.bottom) <= TOLERANCE

    companion object {
        private const val serialVersionUID = 1L
        /**
         * Edges differing by at most 0.0001 count as similar, e.g. left 0.5 and 0.50005. The
         * generated equals still compares exactly.
         */
        const val TOLERANCE = 0.0001f
    }
}
