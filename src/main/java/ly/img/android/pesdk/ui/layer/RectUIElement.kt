/*
 * Draws a stroked rectangle with a centred pivot and answers touches with a plain hit or miss
 * rather than a graded distance.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint

import androidx.annotation.MainThread

import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.TransformedVector

@MainThread
class RectUIElement : TouchableUIElement() {
    init {
        relativePivot.let {
            it[0] = 0.5f
            it[1] = 0.5f
        }
        paint.let {
            it.color = TransformUILayer.LINE_COLOR
            it.style = Paint.Style.STROKE
            it.strokeWidth = TransformUILayer.EDGE_THICKNESS * uiDensity
        }
    }

    override val mainColor: Int get() = paint.color

    /**
     * Builds a pooled MultiRect around x and y, extending each side by butMin of the size and the
     * density-scaled tolerance. The raw touch position is tested without the local transformation,
     * and the rect is recycled before the method returns 0 for a hit or Float.MAX_VALUE for a
     * miss.
     */
    override fun getTouchDistance(vectorPos: TransformedVector): Float {
        val tolerance = TouchableUIElement.TOUCH_TOLERANCE_IN_DP * uiDensity

        val r = MultiRect.obtain(
            x - butMin(width, tolerance),
            y - butMin(height, tolerance),
            x + butMin(width, tolerance),
            y + butMin(height, tolerance))

        val isInside = r.contains(vectorPos.sourcePositionX, vectorPos.sourcePositionY)

        r.recycle()

        return if (isInside) {
            0f
        } else {
            Float.MAX_VALUE
        }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width, height, paint)
    }

}
