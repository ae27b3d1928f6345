package ly.img.android.pesdk.backend.model.state

import android.graphics.Rect
import android.graphics.RectF
import androidx.annotation.WorkerThread
import ly.img.android.R
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve

/**
 * What the editor shows: the stage (preview area), the image rect and the canvas mode.
 */
open class EditorShowState : ImglyState() {

    @ImglyEvents
    object Event {
        private const val CLASS = "EditorShowState"
        const val IS_READY = "$CLASS.IS_READY"
        const val CHANGE_SIZE = "$CLASS.CHANGE_SIZE"
        const val IMAGE_RECT = "$CLASS.IMAGE_RECT"
        const val CANVAS_MODE = "$CLASS.CANVAS_MODE"
        const val PREVIEW_DIRTY = "$CLASS.PREVIEW_DIRTY"
        const val TRANSFORMATION = "$CLASS.TRANSFORMATION"
        const val PAUSE = "$CLASS.PAUSE"
        const val RESUME = "$CLASS.RESUME"
        const val PREVIEW_IS_READY = "$CLASS.PREVIEW_IS_READY"
        const val STAGE_OVERLAP = "$CLASS.STAGE_OVERLAP"
        const val UI_OVERLAY_INVALID = "$CLASS.UI_OVERLAY_INVALID"
    }

    private val transformSettings: TransformSettings by stateHandlerResolve()

    /** Set once the editor can show a source; becoming true sends IS_READY. */
    var isReady = false
        set(value) {
            // Only a change to true sends IS_READY. Going back to false sends nothing.
            val changed = field != value
            field = value
            if (changed && value) dispatchEvent(Event.IS_READY)
        }

    /** False while the editor is paused; changes send PAUSE or RESUME. */
    var isForeground = true
        set(value) {
            if (field != value) {
                field = value
                dispatchEvent(if (value) Event.RESUME else Event.PAUSE)
            }
        }

    /** The preview surface, or null when rendering headless. */
    var currentPreviewDisplay: Any? = null

    var stageWidth = 0
        private set
    var stageHeight = 0
        private set

    /** Bit flags; 16 disables the crop, 32 hides the layers drawn relative to the crop. */
    var canvasMode = 0
        set(value) {
            if (field != value) {
                field = value
                dispatchEvent(Event.CANVAS_MODE)
            }
        }

    /** Whether the preview shows transparent parts of the output. */
    var transparentOutput = false

    /** The whole source image, in source-image coordinates. */
    val imageRectF: MultiRect = MultiRect.permanent()

    /** [imageRectF] in whole pixels, as layers take it. */
    val imageRect = Rect()

    /**
     * True only when every bit of mode is set. For example, canvasMode 48 has modes 16 and 32.
     * Mode 0 is always true.
     */
    fun hasCanvasMode(mode: Int) = canvasMode and mode == mode

    fun outputWithTransparency() = transparentOutput

    /** Sets the stage size in pixels; a change sends CHANGE_SIZE and TRANSFORMATION. */
    fun setStageSize(width: Int, height: Int) {
        if (width != stageWidth || height != stageHeight) {
            stageWidth = width
            stageHeight = height
            // TRANSFORMATION is sent too, because the world transformation fits the crop into the
            // stage.
            dispatchEvent(Event.CHANGE_SIZE)
            dispatchEvent(Event.TRANSFORMATION)
        }
    }

    /** Pooled copy of the crop region, in the coordinates of the transformed image. */
    fun getCropRegion(target: MultiRect): MultiRect = transformSettings.getCropRect(target)

    /** Pooled rect of the image part that fills the stage: the crop region. */
    fun obtainVisibleImageRegion(): MultiRect = getCropRegion(MultiRect.obtain())

    /**
     * The part of the image (source coordinates) that is on the stage, given the
     * image-to-screen transformation [transformation]; written into [out].
     */
    fun getVisibleImageRegion(transformation: Transformation, out: MultiRect): MultiRect {
        // Starts from the whole image, so without a stage size the whole image is returned.
        out.set(imageRectF)
        if (stageWidth > 0 && stageHeight > 0) {
            val stage = RectF(0f, 0f, stageWidth.toFloat(), stageHeight.toFloat())
            // The inverse maps the stage from screen into source-image coordinates. Under
            // rotation, mapRect gives the bounding box of the mapped stage.
            transformation.obtainInverted().also {
                it.mapRect(stage)
                it.recycle()
            }
            // No overlap gives an empty region.
            if (!out.intersect(stage)) out.setEmpty()
        }
        return out
    }

    /**
     * Pooled transformation from source-image to screen coordinates: the image transformation,
     * then the crop region fitted into the stage and centred.
     */
    fun obtainWorldTransformation(): Transformation {
        // Taken from the pool; the caller recycles the result.
        val transformation = transformSettings.obtainImageTransformation()
        val crop = getCropRegion(MultiRect.obtain())
        // Without a stage, or with an empty crop, the image transformation is returned unchanged
        // and no division by zero happens.
        if (stageWidth > 0 && stageHeight > 0 && crop.width > 0 && crop.height > 0) {
            // Example: crop 200x100 at (50,50) and stage 400x400 give a fit of 400x200 at (0,100)
            // and a scale of 2. The crop corner (50,50) then maps to (0,100).
            val fit = MultiRect.generateCenteredRect(crop.width, crop.height, stageWidth, stageHeight)
            // One factor for both axes, because the fit keeps the crop's aspect ratio.
            val scale = fit.width / crop.width
            transformation.postTranslate(-crop.left, -crop.top)
            transformation.postScale(scale, scale)
            transformation.postTranslate(fit.left, fit.top)
            fit.recycle()
        }
        // Both crop and fit are pooled, and both are recycled here.
        crop.recycle()
        return transformation
    }

    fun callPreviewDirty() = dispatchEvent(Event.PREVIEW_DIRTY)

    fun triggerUiOverlayRedraw() = dispatchEvent(Event.UI_OVERLAY_INVALID)

    /** On TransformSettings flip and rotation. */
    fun onImageRotationChanged(transformSettings: TransformSettings) {
        dispatchEvent(Event.TRANSFORMATION)
    }

    /** The source the image rect was last taken from. */
    private var imageRectSource: Any? = null

    /**
     * On CHANGE_SIZE and LoadState.SOURCE_INFO: takes the shown source size as the image rect;
     * a new size or a new source sends IMAGE_RECT.
     */
    @WorkerThread
    fun invalidateImageRect(loadState: LoadState) {
        // Worked out before the lock is taken, so the lock covers only the compare and set.
        val size = loadState.getShownSourceSize()
        val source = loadState.imageSource ?: loadState.videoSource
        // Locked on imageRectF so that imageRect and imageRectF change together.
        val changed = synchronized(imageRectF) {
            // Sources are compared by identity, so a different source object of the same size
            // still counts as new.
            if (source !== imageRectSource || imageRect.width() != size.width || imageRect.height() != size.height) {
                imageRectSource = source
                imageRect.set(0, 0, size.width, size.height)
                imageRectF.set(imageRect)
                true
            } else false
        }
        // The events are sent after the lock is released.
        if (changed) {
            dispatchEvent(Event.IMAGE_RECT)
            dispatchEvent(Event.TRANSFORMATION)
        }
    }

    /** After a TransformSettings revert, and when TransformSettings takes a new image size. */
    fun invalidateCrop() {
        dispatchEvent(Event.TRANSFORMATION)
    }
}

/** The size the editor shows for the source: the placeholder's when the source is broken. */
@WorkerThread
internal fun LoadState.getShownSourceSize(): ImageSize = if (isSourceBroken()) {
    // If the placeholder has no size, ImageSize.ZERO is used.
    ImageSource.create(R.drawable.imgly_broken_or_missing_file).getSize() ?: ImageSize.ZERO
} else {
    getSourceSize()
}
