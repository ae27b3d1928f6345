/*
 * Draws one corner handle as an L-shaped stroke and measures how close a touch lands to that
 * corner. All four corners share one path, and the Type only adds a fixed quarter-turn to the
 * rotation, so the shape is turned into place rather than redrawn. The size comes from
 * density-scaled dp constants.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

import androidx.annotation.MainThread
import androidx.core.content.res.ResourcesCompat

import kotlin.jvm.JvmField

import ly.img.android.IMGLY
import ly.img.android.R
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.VectorUtils

@MainThread
class EdgeUIElement(val type: Type) : TouchableUIElement() {

    enum class Type {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    private val path: Path = Path()

    init {
        isTouchable = true
        paint.let {
            it.color = EDGE_COLOR
            it.style = Paint.Style.STROKE
            it.strokeWidth = TransformUILayer.EDGE_THICKNESS * uiDensity
        }

        // The path is built once, from the sizes at construction time. It runs down the left edge
        // and along the top, and the two strokes meet at the local origin, which is the corner
        // point.
        path.moveTo(0f, height)
        path.lineTo(0f, 0f)
        path.lineTo(width, 0f)
    }


    override var width: Float
        get() = EDGE_WIDTH_IN_DP * uiDensity
        set(value) = throw RuntimeException("Set width is not supported, change EdgeUIElement.EDGE_WIDTH_IN_DP instead.")

    override var height: Float
        get() = EDGE_HEIGHT_IN_DP * uiDensity
        set(value) = throw RuntimeException("Set height is not supported, change EdgeUIElement.EDGE_HEIGHT_IN_DP instead.")

    override val mainColor: Int get() = paint.color

    /**
     * The getter adds the per-corner offset to the stored base angle, and the setter stores only
     * the base. For example, TOP_RIGHT with a base of 30 reads back as 120, so a value written is
     * read back unchanged only for TOP_LEFT.
     */
    override var rotation: Float
        get() = rotationValue + when (type) {
            Type.TOP_LEFT -> 0
            Type.TOP_RIGHT -> 90
            Type.BOTTOM_RIGHT -> 180
            Type.BOTTOM_LEFT -> 270
        }
        set(value) {
            // The base rotation is kept in rotationValue, which the getter reads.
            rotationValue = value
        }

    private var rotationValue: Float = 0f

    /**
     * The touch is mapped into local coordinates by undoing the element's transformation, and its
     * distance from the local origin is returned, since that is where the two strokes meet.
     */
    override fun getTouchDistance(vectorPos: TransformedVector): Float {
        val localPos = TransformedVector.obtain()
        localPos.updateTransformation(localTransformation)
        localPos.setDestination(vectorPos.sourcePositionX, vectorPos.sourcePositionY)

        val distance = VectorUtils.distance(0f, 0f, localPos.sourcePositionX, localPos.sourcePositionY)

        localPos.recycle()
        return distance
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawPath(path, paint)
    }

    companion object {
        @JvmField
        var EDGE_WIDTH_IN_DP = 14f
        @JvmField
        var EDGE_HEIGHT_IN_DP = 14f
        @JvmField
        var EDGE_COLOR = ResourcesCompat.getColor(IMGLY.appResource, R.color.imgly_sprite_handle_thumb_color, IMGLY.appContext.theme)
    }
}
