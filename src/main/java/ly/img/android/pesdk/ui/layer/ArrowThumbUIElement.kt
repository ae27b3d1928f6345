/*
 * Draws a bitmap loaded from a drawable resource as a touchable thumb, sized to the bitmap's
 * pixels. The alignment type picks the pivot: the middle of the bitmap, or the middle of its
 * bottom edge. Touch distance is measured from that pivot in local space, and drawing paints the
 * bitmap with the element's paint into a pooled rect of the bitmap's own size.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.annotation.DrawableRes
import androidx.annotation.MainThread
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.VectorUtils

@MainThread
class ArrowThumbUIElement(val type: THUMB_ALIGNMENT, @DrawableRes paddingThumpRes: Int) : TouchableUIElement() {
    private val paddingThumpBitmap: Bitmap

    enum class THUMB_ALIGNMENT {
        CENTER,
        BOTTOM,
    }

    init {
        paddingThumpBitmap = BitmapFactoryUtils.decodeResource(PESDK.getAppResource(), paddingThumpRes)
        // CENTER puts the pivot at the bitmap's middle; BOTTOM puts it at the horizontal centre of
        // the bottom edge.
        when (type) {
            ArrowThumbUIElement.THUMB_ALIGNMENT.CENTER -> {
                relativePivot[0] = .5f
                relativePivot[1] = .5f
            }
            ArrowThumbUIElement.THUMB_ALIGNMENT.BOTTOM -> {
                relativePivot[0] = .5f
                relativePivot[1] = 1f
            }
        }
        // Size comes from the decoded bitmap's pixel dimensions, with no density scaling here.
        width = paddingThumpBitmap.width.toFloat()
        height = paddingThumpBitmap.height.toFloat()
        isTouchable = true
    }

    /**
     * Reads the shared companion value on each access, so a change to MAIN_COLOR reaches every
     * instance.
     */
    override val mainColor: Int
        get() = MAIN_COLOR

    /**
     * Maps the touch into this element's local space, so rotation and scale are taken into
     * account. It then measures the distance to the pivot point, where the thumb is placed. The
     * pooled vector is recycled before the distance is returned.
     */
    override fun getTouchDistance(vectorPos: TransformedVector) = TransformedVector.obtain().run {
        updateTransformation(localTransformation)
        setDestination(vectorPos.sourcePositionX, vectorPos.sourcePositionY)
        VectorUtils.distance(pivotPoint[0], pivotPoint[1], sourcePositionX, sourcePositionY).also {
            recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // A null source rect draws the whole bitmap into a rect of its own size at the local
        // origin. The pooled rect goes back to the pool once the draw returns.
        val rect = MultiRect.obtain(0, 0, paddingThumpBitmap.width, paddingThumpBitmap.height)
        canvas.drawBitmap(paddingThumpBitmap, null, rect, paint)
        rect.recycle()
    }

    companion object {
        /**
         * Mutable and exposed to Java as a static field; its value is the same for all thumbs.
         */
        @JvmField
        var MAIN_COLOR = Color.WHITE
    }
}
