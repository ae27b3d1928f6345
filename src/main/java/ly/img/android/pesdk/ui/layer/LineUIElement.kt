/*
 * Draws a straight stroked handle line and hit-tests touches against it. setPos turns two end
 * points into the element's position, length, rotation and vertical pivot. The line is therefore
 * always drawn along its own x axis from 0 to width, and the transformation moves it into place.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint

import androidx.annotation.ColorInt
import androidx.annotation.MainThread
import androidx.core.content.res.ResourcesCompat

import ly.img.android.PESDK
import ly.img.android.R
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.VectorUtils

/**
 * @param color the AARRGGBB color value. (Eg. 0xFFFF0000 stands for full opaque Red)
 * @param thicknessInDp to set the thickness of the bar in DP at runtime, without a Scale
 */
@MainThread
class LineUIElement(@ColorInt var color: Int = ResourcesCompat.getColor(
    PESDK.appResource, R.color.imgly_sprite_handle_line_color,
    PESDK.appContext.theme
),
                    thicknessInDp: Float = TransformUILayer.EDGE_THICKNESS
) : TouchableUIElement() {
    enum class ThicknessDirection {
        TOP, CENTER, BOTTOM
    }

    override val mainColor: Int = color

    init {
        relativePivot[0] = 0f
        relativePivot[1] = 0f

        // The height equals the stroke width, so the thickness band is what both the touch test
        // and the setPos offsets refer to.
        height = thicknessInDp * uiDensity

        paint.let {
            it.color = color
            it.style = Paint.Style.STROKE
            it.strokeWidth = thicknessInDp * uiDensity
        }
    }

    /**
     * Declared public, with both accessors delegating to the superclass, so setPos and outside
     * callers can assign the line length.
     */
    public override var width: Float
        get() = super.width
        set(value) {
            super.width = value
        }


    fun setPos(startX: Float, startY: Float, endX: Float, endY: Float, type: ThicknessDirection) {
        x = startX
        // The y offset and the pivot fraction together choose which edge of the thickness band
        // sits on the given points. With CENTER and a 4px height, y becomes startY + 2 and the
        // pivot becomes 0.5.
        y = startY + when (type) {
            ThicknessDirection.TOP -> 0f
            ThicknessDirection.CENTER -> height / 2f
            ThicknessDirection.BOTTOM -> height
        }
        relativePivot[1] = when (type) {
            ThicknessDirection.TOP -> 0f
            ThicknessDirection.CENTER -> 0.5f
            ThicknessDirection.BOTTOM -> 1f
        }

        width = VectorUtils.distance(startX, startY, endX, endY)
        rotation = VectorUtils.getAngle(startX, startY, endX, endY) + 180f
    }

    override fun getTouchDistance(vectorPos: TransformedVector): Float {
        val localPos = TransformedVector.obtain()
        localPos.updateTransformation(localTransformation)
        localPos.setDestination(vectorPos.sourcePositionX, vectorPos.sourcePositionY)

        // The horizontal hit range runs from -tolerance to width + tolerance, where butMin
        // combines 0 with the density-scaled touch tolerance less the width.
        val tolerance = butMin(TouchableUIElement.TOUCH_TOLERANCE_IN_DP * uiDensity - width, 0f)

        val l = -tolerance
        val r = width + tolerance
        // Inside that range, the result is the touch's offset from the middle of the band less
        // half the height, passed through butMin with 0. Outside the range, Float.MAX_VALUE marks
        // a miss.
        val distance = if (localPos.sourcePositionX in l..r) {
            butMin(Math.abs(height / 2 - localPos.sourcePositionY) - height / 2, 0f)
        } else {
            Float.MAX_VALUE
        }

        localPos.recycle()
        return distance
    }

    override fun onDraw(canvas: Canvas) {
        // Applied on every draw, so changes to color after construction are drawn. mainColor keeps
        // the value from construction.
        paint.color = color
        canvas.drawLine(0f, 0f, width, 0f, paint)
    }
}
