package ly.img.android.pesdk.backend.model.state

import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.graphics.ColorUtils
import java.util.concurrent.locks.ReentrantLock
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * The colour pipette: its position in image coordinates, the colour sampled there and the
 * magnifier preview.
 */
open class ColorPipetteState : ImglyState() {

    @ImglyEvents
    object Event {
        private const val CLASS = "ColorPipetteState"
        const val POSITION = "$CLASS.POSITION"
        const val COLOR = "$CLASS.COLOR"
        const val COLOR_DIRTY = "$CLASS.COLOR_DIRTY"
        const val EDIT_MODE = "$CLASS.EDIT_MODE"
    }

    /**
     * NaN until the first setPosition. hasInitialPosition checks for this.
     */
    var positionX = Float.NaN
        private set
    var positionY = Float.NaN
        private set

    /** The last sampled colour. */
    var color = Color.TRANSPARENT
        private set

    /** The sampled colours, smoothed over time. */
    var smoothColor = Color.TRANSPARENT
        private set

    /** True from [setColorDirtyFlag] until the next [setColor]. */
    @Volatile
    var isColorDirty = false
        private set

    private var inEditMode = false
    private val previewLock = ReentrantLock()
    private var preview: Bitmap? = null

    fun hasInitialPosition() = !positionX.isNaN() && !positionY.isNaN()

    fun setPosition(x: Float, y: Float) {
        // An unchanged position sends no event. Setting NaN always sends POSITION, because NaN
        // never equals NaN.
        if (x != positionX || y != positionY) {
            positionX = x
            positionY = y
            dispatchEvent(Event.POSITION)
        }
    }

    fun isInEditMode() = inEditMode

    fun setInEditMode(editMode: Boolean) {
        if (inEditMode != editMode) {
            inEditMode = editMode
            dispatchEvent(Event.EDIT_MODE)
        }
    }

    /** Asks for a new colour sample at the position. */
    fun setColorDirtyFlag() {
        // Set before the event is sent, so COLOR_DIRTY listeners see the flag.
        isColorDirty = true
        dispatchEvent(Event.COLOR_DIRTY)
    }

    /** Stores a new sample and moves [smoothColor] a quarter of the way towards it. */
    fun setColor(color: Int) {
        isColorDirty = false
        this.color = color
        // Example: from transparent towards opaque white, one sample gives an alpha of about 64, a
        // quarter of 255.
        smoothColor = ColorUtils.blendARGB(smoothColor, color, 0.25f)
        dispatchEvent(Event.COLOR)
    }

    /** Takes the preview lock, also when there is no preview; pair with [unlockPreview]. */
    fun lockPreview(): Bitmap? {
        // Returns with the lock held, even when the result is null.
        previewLock.lock()
        return preview
    }

    /**
     * Must run on the thread that called lockPreview. ReentrantLock throws when the current thread
     * does not hold it.
     */
    fun unlockPreview() = previewLock.unlock()

    /** Replaces the magnifier preview under the lock. */
    fun setPreview(bitmap: Bitmap?) {
        previewLock.lock()
        try {
            preview = bitmap
        } finally {
            previewLock.unlock()
        }
    }
}
