package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

import androidx.annotation.MainThread
import androidx.core.graphics.ColorUtils

import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.TransformedVector

import kotlin.math.abs

@MainThread
abstract class UIElement {

    companion object {
        @JvmField
        protected val invertFilter = ColorMatrixColorFilter(ColorMatrix(floatArrayOf(
                -1f, 0f, 0f, 0f, 255f,
                0f, -1f, 0f, 0f, 255f,
                0f, 0f, -1f, 0f, 255f,
                0f, 0f, 0f, 1f, 0f)))
    }

    //region main Properties
    protected val uiDensity = PESDK.getAppResource().displayMetrics.density

    protected val paint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }

    protected open val mainColor: Int = paint.color

    /**
     * Determines if this `UIElement` should draw with invert filter or not.
     * Only true if the luminance of [mainColor] is too close to the [contrastReferanceColor].
     */
    protected open var drawWithContrast: Boolean = false
        get() {
            // This is true only when contrast was requested, the main colour is not transparent,
            // and the luminance gap is under 0.3. For example, white (1.0) against a reference of
            // 0.8 gives a gap of 0.2, so the element is drawn inverted.
            if (field && mainColor != Color.TRANSPARENT) {
                val dif = ColorUtils.calculateLuminance(mainColor) -
                        ColorUtils.calculateLuminance(contrastReferanceColor)
                if (abs(dif) < 0.3) return true
            }
            return false
        }

    /**
     * When the [drawWithContrast] is set to true
     * you can define a referance background color
     * to now which contrast color should be used.
     */
    protected var contrastReferanceColor: Int = Color.TRANSPARENT

    open fun makeContrastTo(contrastReferanceColor: Int) {
        drawWithContrast = true
        this.contrastReferanceColor = contrastReferanceColor
    }

    open fun resetContrast() {
        drawWithContrast = false
    }

    var isVisible: Boolean = true
    //endregion

    //region world Properties
    var minWorldWidth = 0f
    var minWorldHeight = 0f

    var minWidth = 0f
    var minHeight = 0f

    protected open var width: Float = 0f
        /**
         * The width of this [UIElement].
         * A [width] smaller then [minWidth] will not be used
         *
         * @see [worldWidth]
         */
        get() = butMin(field, minWidth)

    protected open var height: Float = 0f
        /**
         * The height of this [UIElement].
         * A [height] smaller then [minHeight] will not be used
         *
         * @see [worldHeight]
         */
        get() = butMin(field, minHeight)

    /**
     * Pivot point of this element, relative to its size
     * and measured from its left-top corner.
     */
    protected val relativePivot = floatArrayOf(0f, 0f)

    /**
     * Value used in the [localTransformation].
     * Value depends on the [relativePivot] and the size of this Element.
     *
     * @see [relativePivot]
     */
    protected val pivotPoint: FloatArray = FloatArray(2)
        get() {
            // ensure we count from LEFT_TOP
            field[0] = width * (relativePivot[0])
            field[1] = height * (relativePivot[1])
            return field
        }

    protected val worldPivotPoint: FloatArray = FloatArray(2)
        get() {
            // ensure we count from LEFT_TOP
            field[0] = worldWidth * (relativePivot[0])
            field[1] = worldHeight * (relativePivot[1])
            return field
        }

    protected var invertedWorldTransformation: Transformation? = null

    open var worldTransformation: Transformation? = null
        set(value) {
            // The new value is stored first, because the inverse is derived from it. The old
            // inverse goes back to its pool before being replaced.
            field = value
            invertedWorldTransformation?.recycle()
            invertedWorldTransformation = field?.obtainInverted()
            // Marks the cached world position as stale so the next read maps pos through the new
            // transformation.
            flagDirtyWorld()
        }

    protected val transformation = Transformation.permanent()
        /**
         * The Matrix used by the Canvas options.
         * Translates into the world position and rotates by the world rotation of this Element.
         *
         * This is recalculated on call
         *
         * The value depends on the [relativePivot]
         *
         * @see [relativePivot]
         */
        get() {
            field.reset()
            // Moves the pivot onto the world position. With worldWidth 100 and relativePivot 0.5,
            // the pivot is 50, so worldX 200 puts the left edge at 150.
            field.postTranslate(worldX - worldPivotPoint[0], worldY - worldPivotPoint[1])
            // Rotates around the world position, so the rotation turns about the pivot rather than
            // the top-left corner.
            field.postRotate(worldRotation, worldX, worldY)
            return field
        }

    protected val invertedTransformation = Transformation.permanent()
        /**
         * Inverts the value [transformation]
         *
         * This is recalculated on call
         *
         * @see [transformation]
         * @see [relativePivot]
         */
        get() {
            // The inverse is rebuilt from the current transformation on every read, so it always
            // matches the present position, rotation and size.
            transformation.invert(field)
            return field
        }

    protected val localTransformation = Transformation.permanent()
        /**
         * Translates into the local position and rotates by the local rotation of this Element.
         *
         * This is recalculated on call
         *
         * @see [invertedLocalTransformation]
         * @see [relativePivot]
         */
        get() {
            field.reset()
            // This is the same pivot logic as in transformation, but in local coordinates and with
            // the local rotation.
            field.postTranslate(pos[0] - pivotPoint[0], pos[1] - pivotPoint[1])
            field.postRotate(rotation, pos[0], pos[1])
            return field
        }

    protected val invertedLocalTransformation = Transformation.permanent()
        /**
         * Inverts the value [localTransformation]
         *
         * This is recalculated on call
         *
         * @see [localTransformation]
         * @see [relativePivot]
         */
        get() {
            localTransformation.invert(field)
            return field
        }

    /*
        Main world Properties
     */
    protected open val pos = floatArrayOf(0f, 0f)

    protected open val worldPosBackingField: FloatArray = floatArrayOf(0f, 0f)

    protected open val worldPos: FloatArray
        /**
         * All values are in world space.
         * Recomputed from [pos] with the [worldTransformation] when it got dirty.
         */
        get() {
            // The world position is recomputed lazily, at most once per change of pos or
            // worldTransformation.
            if (isWorldPosDirty) {
                isWorldPosDirty = false
                worldPosBackingField[0] = pos[0]
                worldPosBackingField[1] = pos[1]
                // Without a world transformation, the world position equals pos.
                worldTransformation?.mapPoints(worldPosBackingField)
            }
            return worldPosBackingField
        }

    /**
     * Starts dirty so the first read computes the world position.
     */
    private var isWorldPosDirty = true

    /**
     * relative rotation
     */
    open var rotation: Float = 0f
    //endregion

    //region Functions
    private fun flagDirtyWorld() {
        isWorldPosDirty = true
        onDirtyWorld()
    }

    open fun onDirtyWorld() {}

    //region world X ,Y, width, height, rotation properties
    open var x: Float
        /**
         * The x point independent of
         * [relativePivot].
         */
        get() = pos[0]
        /**
         * To change the [x] and [y]
         * at the same time use [setPos]
         */
        set(x) {
            pos[0] = x
            flagDirtyWorld()
        }

    open var y: Float
        /**
         * The y point independent of
         * [relativePivot].
         */
        get() = pos[1]
        /**
         * To change the [x] and [y]
         * at the same time use [setPos]
         */
        set(y) {
            pos[1] = y
            flagDirtyWorld()
        }

    open val worldX: Float
        get() = worldPos[0]


    open val worldY: Float
        get() = worldPos[1]

    open var worldRotation: Float
        /**
         * The rotation of this [UIElement].
         * With all holding transform rotations
         */
        get() = mapRotationFromLocalToWorld(rotation)
        /**
         * To change the local rotation of this Element
         * use [rotation]
         */
        set(rotation) {
            // Stores the rotation in local space, so worldRotation later returns the mapped-back
            // value.
            this.rotation = mapRotationFromWorldToLocal(rotation)
        }

    open var worldWidth: Float
        /**
         * The width of this [UIElement].
         * With all holding transform scales
         *
         * @see [width]
         */
        get() {
            // The mapped width is raised to at least minWorldWidth; the local width was already
            // raised to at least minWidth.
            return butMin(mapSizeFromLocalToWorld(width), minWorldWidth)

        }

        /**
         * To change the local width of this Element
         * use [setSize]
         *
         * @see [width]
         */
        set(width) {
            this.width = mapSizeFromWorldToLocal(width)
        }

    open var worldHeight: Float
        /**
         * The height of this [UIElement].
         * With all holding transform scales
         *
         * @see [height]
         */
        get() {
            return butMin(mapSizeFromLocalToWorld(height), minWorldHeight)
        }

        /**
         * To change the local height of this Element
         * use [setSize]
         *
         * @see [height]
         */
        set(height) {
            this.height = mapSizeFromWorldToLocal(height)
        }

    open fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    protected fun mapSizeFromWorldToLocal(value: Float): Float {
        // Sizes pass through unchanged when there is no world transformation.
        return invertedWorldTransformation?.mapRadius(value) ?: value
    }

    protected fun mapSizeFromLocalToWorld(value: Float): Float {
        return worldTransformation?.mapRadius(value) ?: value
    }

    protected fun mapRotationFromWorldToLocal(value: Float): Float {
        // Rotations pass through unchanged when there is no world transformation.
        return invertedWorldTransformation?.mapRotation(value) ?: value
    }

    protected fun mapRotationFromLocalToWorld(value: Float): Float {
        return worldTransformation?.mapRotation(value) ?: value
    }

    fun obtainLocalToWorldTransformedVector(): TransformedVector {
        return TransformedVector.obtain().apply {
            updateTransformation(transformation, 1, 1)
        }
    }

    /**
     * To set the world [x] and [y] use this method
     *
     * @param pos the float array with the world points (value)
     */
    fun setWorldPos(pos: FloatArray) {
        setWorldPos(pos[0], pos[1])
    }

    fun setWorldPos(x: Float, y: Float) {
        // Writes straight into the cached world position, overwriting whatever the getter had just
        // computed.
        worldPos[0] = x
        worldPos[1] = y

        // pos is derived from the new world position, mapped back only when a world
        // transformation is set, and the cache is marked valid.
        this.pos[0] = worldPos[0]
        this.pos[1] = worldPos[1]
        invertedWorldTransformation?.mapPoints(this.pos)
        isWorldPosDirty = false


    }

    open fun setPos(pos: FloatArray) {
        setPos(pos[0], pos[1])
    }

    open fun setPos(x: Float, y: Float) {
        // Each setter marks the world position dirty, so setting both costs two dirty
        // notifications.
        this.x = x
        this.y = y
    }

    /**
     * Use this function to get a pooled Multi-Rect to compute the bounding box of this element.
     *
     * @return a pooled multi-rect
     */
    open fun obtainLocalBounds(): MultiRect {
        // The rect comes from a pool and is mapped in place before being handed to the caller.
        val canvasBounds = MultiRect.obtain(0f, 0f, width, height)
        localTransformation.mapRect(canvasBounds)
        return canvasBounds
    }

    /**
     * Use this to draw a canvas into a view
     *
     * @param canvas the canvas of the view
     */
    fun draw(canvas: Canvas) {
        if (isVisible) {
            // save and restore enclose onDraw, so the concatenated matrix never leaks to later
            // drawing.
            canvas.save()
            canvas.concat(transformation)
            // The filter is assigned on every draw, so a change of contrast state takes effect on
            // the next frame.
            paint.colorFilter = if (drawWithContrast) invertFilter else null
            onDraw(canvas)
            canvas.restore()
        }
    }

    /**
     * Do not draw outside of this Element or change any matrix settings on the canvas.
     *
     * call this method in [draw]
     */
    abstract fun onDraw(canvas: Canvas)
    //endregion
}
