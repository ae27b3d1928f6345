package ly.img.android.pesdk.utils

import kotlin.math.abs
import kotlin.math.max

object MathUtils {
    private const val EPSILON = 0.00001

    /**
     * True when both are numbers with (almost) the same value: integral numbers must match
     * exactly, others may differ by a relative tolerance. Never throws.
     */
    @JvmStatic
    fun numbersAlmostEqual(a: Any?, b: Any?): Boolean {
        if (a !is Number || b !is Number) return false
        // Integral types compare exactly through Long, so Int 3 and Long 3 are equal.
        if (isIntegral(a) && isIntegral(b)) return a.toLong() == b.toLong()
        val x = a.toDouble()
        val y = b.toDouble()
        if (x == y) return true
        // Relative to the larger magnitude, at least 1: 1000.0 vs 1000.005 differ by 0.005 <=
        // 0.01, so equal. Below 1 the tolerance is an absolute 0.00001.
        return abs(x - y) <= EPSILON * max(1.0, max(abs(x), abs(y)))
    }

    private fun isIntegral(n: Number) = n is Int || n is Long || n is Short || n is Byte

    /** [value] limited to [min]..[max]; does not throw when min > max. */
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = when {
        // When min > max, values below min give min and all others give max.
        value < min -> min
        value > max -> max
        else -> value
    }
}
