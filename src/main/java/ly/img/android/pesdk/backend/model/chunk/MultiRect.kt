package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Pooled [RectF]. Obtain one through the companion and hand it back with [recycle].
 */
class MultiRect private constructor() : RectF(), Recyclable {

    override var alsoRecyclable: Recyclable? = null

    /**
     * Kotlin properties beside RectF.width(). They are negative for an inverted rect, such as
     * after flipVertical.
     */
    val width: Float get() = right - left
    val height: Float get() = bottom - top

    fun reset() {
        setEmpty()
    }

    /**
     * A negative margin shrinks the rect.
     */
    fun addMargin(margin: Float) {
        left -= margin
        top -= margin
        right += margin
        bottom += margin
    }

    /**
     * Resizes the rect. [pivot] is the relative point (0..1 per axis) that stays in place; null
     * keeps the top-left corner.
     */
    fun setSize(width: Float, height: Float, pivot: FloatArray?) {
        val pivotX = pivot?.get(0) ?: 0f
        val pivotY = pivot?.get(1) ?: 0f
        // For example, going from width 100 to 60 with pivot 0.5 moves left by 20, so the centre
        // stays put.
        val newLeft = left + (this.width - width) * pivotX
        val newTop = top + (this.height - height) * pivotY
        set(newLeft, newTop, newLeft + width, newTop + height)
    }

    fun setCenter(x: Float, y: Float): MultiRect {
        offset(x - centerX(), y - centerY())
        return this
    }

    /** Maps this rect through [transformation] in place. */
    fun mapRectWith(transformation: Transformation): MultiRect {
        transformation.mapRect(this)
        return this
    }

    /** Rounds the edges outward to whole numbers, in place. */
    fun roundOut() {
        set(floor(left), floor(top), ceil(right), ceil(bottom))
    }

    fun roundValues() {
        set(
            left.roundToInt().toFloat(), top.roundToInt().toFloat(),
            right.roundToInt().toFloat(), bottom.roundToInt().toFloat()
        )
    }

    /** Swaps top and bottom, for the bottom-up y axis of GL. */
    fun flipVertical() {
        // Afterwards top > bottom for a normal rect, so height is negative and RectF.isEmpty()
        // reports true.
        val oldTop = top
        top = bottom
        bottom = oldTop
    }

    /** Scales all edges by [scale], about the origin. */
    fun scaleSize(scale: Float) {
        set(left * scale, top * scale, right * scale, bottom * scale)
    }

    /** Writes the corners as x,y pairs in the order left-top, left-bottom, right-top, right-bottom. */
    fun getEdges(out: FloatArray) {
        // out needs at least 8 entries.
        out[0] = left; out[1] = top
        out[2] = left; out[3] = bottom
        out[4] = right; out[5] = top
        out[6] = right; out[7] = bottom
    }

    /**
     * Clears the rect as it goes back to the pool, so a reused rect starts empty.
     */
    override fun onRecycle() {
        reset()
    }

    override fun recycle() {
        Companion.recycle(this)
    }

    companion object : Recycler<MultiRect>(1000, { MultiRect() }) {
        /** A rect that is not taken from the pool, for fields that live as long as their owner. */
        fun permanent() = MultiRect()

        // Pair each obtain with recycle, as Decoder does in finally.
        fun obtain(left: Float, top: Float, right: Float, bottom: Float) =
            obtain().also { it.set(left, top, right, bottom) }

        fun obtain(left: Int, top: Int, right: Int, bottom: Int) =
            obtain(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

        fun obtain(source: RectF) = obtain().also { it.set(source) }

        fun obtainIn(mark: RecyclerMark, source: MultiRect) = obtainIn(mark).also { it.set(source) }

        /** Pooled rect with the aspect [width]:[height], fitted into the area and centred in it. */
        fun generateCenteredRect(width: Float, height: Float, areaWidth: Int, areaHeight: Int) =
            generateCenteredRect(obtain(), width.toDouble(), height.toDouble(), areaWidth.toFloat(), areaHeight.toFloat(), false)

        fun generateCenteredRect(width: Float, height: Float, areaWidth: Double, areaHeight: Double) =
            generateCenteredRect(obtain(), width.toDouble(), height.toDouble(), areaWidth.toFloat(), areaHeight.toFloat(), false)

        /**
         * Writes into [target] a rect with the aspect [width]:[height] that fits into the area
         * (0, 0, [areaWidth], [areaHeight]), or covers it when [fill] is set, centred on the area.
         */
        fun generateCenteredRect(
            target: MultiRect,
            width: Double,
            height: Double,
            areaWidth: Float,
            areaHeight: Float,
            fill: Boolean
        ): MultiRect {
            // Example: a 4:3 shape into a 1000x1000 area gives scaleX 250 and scaleY 333.3. Fit
            // takes 250, giving 1000x750 at top 125. Fill takes 333.3, giving 1333x1000 at left
            // -166.7.
            val scaleX = areaWidth / width
            val scaleY = areaHeight / height
            val scale = if (fill) max(scaleX, scaleY) else min(scaleX, scaleY)
            val rectWidth = (width * scale).toFloat()
            val rectHeight = (height * scale).toFloat()
            // Negative when filling, so the rect overhangs the area equally on both sides.
            val left = (areaWidth - rectWidth) / 2f
            val top = (areaHeight - rectHeight) / 2f
            target.set(left, top, left + rectWidth, top + rectHeight)
            return target
        }
    }
}
