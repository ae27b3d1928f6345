package ly.img.android.pesdk.backend.model.state

import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve

/**
 * Rotation, horizontal flip, crop and aspect of the image.
 *
 * The crop rect is kept in source-image coordinates; [obtainImageTransformation] maps the source
 * image onto the transformed (rotated and flipped) image, whose bounds start at (0, 0).
 */
open class TransformSettings : ImglySettings {

    constructor() : super()

    protected constructor(parcel: Parcel?) : super(parcel)

    @ImglyEvents
    object Event {
        private const val CLASS = "TransformSettings"
        const val HORIZONTAL_FLIP = "$CLASS.HORIZONTAL_FLIP"
        const val ROTATION = "$CLASS.ROTATION"
        const val TRANSFORMATION = "$CLASS.TRANSFORMATION"
        const val ASPECT = "$CLASS.ASPECT"
        const val CROP_RECT_TRANSLATE = "$CLASS.CROP_RECT_TRANSLATE"
    }

    /**
     * The output aspect; a fixed size is set when both [cropWidth] and [cropHeight] are above 0.
     */
    data class AspectConfig(val cropWidth: Int = 0, val cropHeight: Int = 0) : Serializable {
        val isHasFixedSize: Boolean
            get() = cropWidth > 0 && cropHeight > 0
    }

    /**
     * Declaration order fixes each value's index in the value dump and the parcel, so reordering
     * these lines makes old parcels restore into the wrong values.
     */
    private var rotationValue by value(0)
    private var flipValue by value(false)
    private var cropValue by value<RectF?>(null, RevertStrategy.CLONE_REVERT)
    private var aspectValue by value(AspectConfig())

    private val showState: EditorShowState by stateHandlerResolve()

    /**
     * Volatile so that a size written by onImageRectChanged is seen by readers on other threads.
     */
    @Volatile
    private var imageWidth = 0
    @Volatile
    private var imageHeight = 0

    /** Clockwise rotation in degrees, kept within 0 until 360. */
    var rotation: Int
        get() = rotationValue
        set(value) {
            // Negatives are normalised too: -90 gives (-90 + 360) % 360 = 270, and 450 gives 90.
            rotationValue = (value % 360 + 360) % 360
            dispatchEvent(Event.ROTATION)
            dispatchEvent(Event.TRANSFORMATION)
        }

    var horizontalFlip: Boolean
        get() = flipValue
        set(value) {
            flipValue = value
            dispatchEvent(Event.HORIZONTAL_FLIP)
            dispatchEvent(Event.TRANSFORMATION)
        }

    /** Setting a fixed size fits a centred crop of that aspect into the image. */
    var aspectConfig: AspectConfig
        get() = aspectValue
        set(value) {
            aspectValue = value
            // The fitted crop depends on the current rotation and flip. An aspect without a fixed
            // size keeps the current crop.
            if (value.isHasFixedSize) cropValue = fitCrop(value)
            dispatchEvent(Event.ASPECT)
            dispatchEvent(Event.TRANSFORMATION)
        }

    /** Sets the crop in source-image coordinates. */
    fun setCropRect(sourceRect: RectF) {
        // Copied so that later changes to the caller's rect do not move the crop.
        cropValue = RectF(sourceRect)
        dispatchEvent(Event.CROP_RECT_TRANSLATE)
        dispatchEvent(Event.TRANSFORMATION)
    }

    /** On LoadState.SOURCE_INFO: a new image size (the placeholder's for a broken source) resets the crop. */
    fun onImageRectChanged(loadState: LoadState) {
        val size = loadState.getShownSourceSize()
        // Reporting the same size again keeps the crop as it is.
        if (size.width != imageWidth || size.height != imageHeight) {
            imageWidth = size.width
            imageHeight = size.height
            // fitCrop returns null while the size is 0, so the crop then covers the whole image.
            cropValue = if (aspectValue.isHasFixedSize) fitCrop(aspectValue) else null
            dispatchEvent(Event.TRANSFORMATION)
            showState.invalidateCrop()
        }
    }

    /** Pooled transformation from source-image to transformed-image coordinates. */
    fun obtainImageTransformation(): Transformation {
        val transformation = Transformation.obtain()
        val cx = imageWidth / 2f
        val cy = imageHeight / 2f
        transformation.postRotate(rotationValue.toFloat(), cx, cy)
        // Applied after the rotation, so the flip mirrors the rotated image about the same centre.
        if (flipValue) transformation.postScale(-1f, 1f, cx, cy)
        val bounds = RectF(0f, 0f, imageWidth.toFloat(), imageHeight.toFloat())
        transformation.mapRect(bounds)
        // Example: 400x300 rotated by 90 maps its bounds to (50, -50, 350, 350), and translating
        // by (-50, 50) gives (0, 0, 300, 400).
        transformation.postTranslate(-bounds.left, -bounds.top)
        return transformation
    }

    /**
     * A null crop stands for the whole image.
     */
    private fun sourceCrop(): RectF = cropValue ?: RectF(0f, 0f, imageWidth.toFloat(), imageHeight.toFloat())

    /** Writes the crop, in transformed-image coordinates, into [target]. */
    fun getCropRect(target: MultiRect): MultiRect {
        target.set(sourceCrop())
        return obtainImageTransformation().let {
            target.mapRectWith(it)
            // The transformation is pooled and recycled here, but target is not.
            it.recycle()
            target
        }
    }

    /** Pooled rect: the crop mapped through [transformation]. */
    fun obtainFitRect(transformation: Transformation): MultiRect =
        MultiRect.obtain(sourceCrop()).mapRectWith(transformation)

    /** The largest centred rect of the aspect in the transformed image, in source coordinates. */
    private fun fitCrop(aspect: AspectConfig): RectF? {
        // With no size yet, no crop is fitted.
        if (imageWidth <= 0 || imageHeight <= 0) return null
        val transformation = obtainImageTransformation()
        val bounds = RectF(0f, 0f, imageWidth.toFloat(), imageHeight.toFloat())
        transformation.mapRect(bounds)
        // bounds holds the size of the transformed image, so a rotation of 90 or 270 swaps width
        // and height. Example: 16:9 on an unrotated 400x300 image gives 400x225 at top 37.5.
        val fit = MultiRect.generateCenteredRect(aspect.cropWidth.toFloat(), aspect.cropHeight.toFloat(), bounds.width().toDouble(), bounds.height().toDouble())
        val result = RectF(fit)
        fit.recycle()
        // Maps the fitted rect back to source coordinates, where the crop is kept.
        transformation.obtainInverted().also {
            it.mapRect(result)
            it.recycle()
        }
        transformation.recycle()
        return result
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TransformSettings> {
            override fun createFromParcel(source: Parcel) = TransformSettings(source)
            override fun newArray(size: Int) = arrayOfNulls<TransformSettings>(size)
        }
    }
}
