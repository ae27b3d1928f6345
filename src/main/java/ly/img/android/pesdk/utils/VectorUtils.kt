package ly.img.android.pesdk.utils

import kotlin.math.atan2
import kotlin.math.hypot

/**
 * getAngle returns -180 to 180 degrees. For example, (0, 1) measured from (0, 0) gives 90.
 */
object VectorUtils {
    /** Distance between the points (x1, y1) and (x2, y2). */
    @JvmStatic
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float = hypot(x2 - x1, y2 - y1)

    /** Angle in degrees of the vector from (x2, y2) to (x1, y1). */
    @JvmStatic
    fun getAngle(x1: Float, y1: Float, x2: Float, y2: Float): Float =
        Math.toDegrees(atan2((y1 - y2).toDouble(), (x1 - x2).toDouble())).toFloat()
}
