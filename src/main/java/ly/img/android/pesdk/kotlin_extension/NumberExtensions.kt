@file:JvmName("NumberExtensions")

package ly.img.android.pesdk.kotlin_extension

import kotlin.math.max
import kotlin.math.min

// butMin: "but at least", the larger of both values. butMax: "but at most", the smaller one.
// The extension forms carry their own JvmName, as they compile to the same JVM signature as the
// two-argument forms.

fun butMin(value: Int, minValue: Int): Int = max(value, minValue)

/**
 * For example, butMin(0.5f, 1f) = 1f.
 */
fun butMin(value: Float, minValue: Float): Float = max(value, minValue)

@JvmName("intButMin")
fun Int.butMin(minValue: Int): Int = max(this, minValue)

@JvmName("floatButMin")
fun Float.butMin(minValue: Float): Float = max(this, minValue)

/**
 * Widens to Float: 3.butMin(2.5f) = 3.0f and 2.butMin(2.5f) = 2.5f.
 */
fun Int.butMin(minValue: Float): Float = max(this.toFloat(), minValue)

/**
 * For example, 12.butMax(10) = 10.
 */
fun Int.butMax(maxValue: Int): Int = min(this, maxValue)

fun Double.butMax(maxValue: Double): Double = min(this, maxValue)
