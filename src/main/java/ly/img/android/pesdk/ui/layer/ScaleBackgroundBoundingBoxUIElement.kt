/*
 * Adds two arrow thumbs to a bounding box, one above it and one below, for adjusting the
 * background size. The thumbs start hidden and untouchable, and enableBackgroundAdjustThumbs
 * switches both together. onSize places them using the size recorded in setSize.
 */
package ly.img.android.pesdk.ui.layer

import androidx.annotation.MainThread

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import ly.img.android.pesdk.kotlin_extension.butMin

/**
 * The BoundingBox with arrow thumbs above and below it for adjusting the background size
 */
@MainThread
class ScaleBackgroundBoundingBoxUIElement(thumpDrawable: Int) : BoundingBoxUIElement() {

    /**
     * Fraction of the larger recorded side that is used as the gap between the box and each thumb;
     * it starts at 0.1.
     */
    var relativeBackgroundSize: Float
    protected val arrowThumbs: List<ArrowThumbUIElement>
    var enableBackgroundAdjustThumbs = false
        set(value) {
            // The thumbs are updated only when the value actually changes, so repeated assignments
            // of the same value do no work.
            if (field != value) {
                for (element in arrowThumbs) {
                    element.isVisible = value
                    element.isTouchable = value
                }
            }
            field = value
        }
    protected var actualWidth = 0f
    protected var actualHeight = 0f

    init {

        arrowThumbs = ArrayList<ArrowThumbUIElement>(2).apply {
            for (i in 0..1) {
                ArrowThumbUIElement(ArrowThumbUIElement.THUMB_ALIGNMENT.CENTER, thumpDrawable).also {
                    width = LINE_LENGTH_IN_DP * uiDensity
                    it.isTouchable = enableBackgroundAdjustThumbs
                    it.isVisible = enableBackgroundAdjustThumbs
                }.let {
                    add(it)
                }
            }
        }.alsoAddTo(elements)

        minHeight += LINE_LENGTH_IN_DP * uiDensity

        // Both thumbs share one id, so they cannot be told apart by id.
        arrowThumbs[0].id = ELEMENT_ADJUST_BACKGROUND
        arrowThumbs[1].id = ELEMENT_ADJUST_BACKGROUND
        relativeBackgroundSize = 0.1f
    }

    override fun setSize(width: Float, height: Float) {
        actualWidth = width
        actualHeight = height
        super.setSize(width, height)
    }

    override fun onSize(width: Float, height: Float) {
        super.onSize(width, height)

        // For example, a recorded size of 400 by 300 with 0.1 gives 40, which butMin then combines
        // with minHeight. The lower thumb is turned 180 degrees so that it faces the other way.
        val size = butMin(Math.max(actualWidth, actualHeight) * relativeBackgroundSize, minHeight)
        arrowThumbs[0].let {
            it.x = width / 2f
            it.y = 0f - size
        }

        arrowThumbs[1].let {
            it.x = width / 2f
            it.y = height + size
            it.rotation = 180f
        }
    }

    companion object {
        @JvmField
        var LINE_LENGTH_IN_DP = 28f
        @JvmStatic
        val ELEMENT_ADJUST_BACKGROUND = UIGroupElement.generateID()
    }


}
