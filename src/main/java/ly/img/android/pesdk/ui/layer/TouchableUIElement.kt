package ly.img.android.pesdk.ui.layer

import androidx.annotation.MainThread
import ly.img.android.pesdk.utils.TransformedVector

/**
 * Base class of an [UIElement] that provide ways to touch this Element by
 * positions on the [UILayer.getScreenDrawRect].
 */
@MainThread
abstract class TouchableUIElement : UIElement() {

    /**
     * Give you a ID in the scope of the current Layer.
     * -1 is a invalid Id (e.g. before the initialisation)
     */
    var id: Int = -1

    /**
     * The Element responses on touches when true.
     *
     */
    var isTouchable = false

    /**
     * Check if a given Point on the screen is inside the Element.
     * @see ly.img.android.pesdk.ui.layer.UILayer.screenDrawRect
     * @param screenPos the screen position. This value determine relative to
     * the [UILayer.getScreenDrawRect]
     * @return true if [screenPos] is inside of the Element's bounds.
     */
    fun canRespondToTouchAt(screenPos: FloatArray) =
            canRespondToTouchAt(screenPos[0], screenPos[1])

    /**
     * Check if a given Point on the screen is inside the Element.
     * @see ly.img.android.pesdk.ui.layer.UILayer.screenDrawRect
     * @param screenPosX the first part of the screen position. This value determine relative to
     * the [UILayer.getScreenDrawRect]
     * @param screenPosY the second part of the screen position. This value determine relative to
     * the [UILayer.getScreenDrawRect]
     * @return true if [screenPosX]|[screenPosY] is inside of the Element's bounds.
     */
    fun canRespondToTouchAt(screenPosX: Float, screenPosY: Float): Boolean {
        // The vector is obtained, used, then recycled before the result is returned. The result
        // must be read into a local first, because the vector may be reused once it is recycled.
        // Use it only on the main thread, as the class annotation requires.
        val vector = obtainLocalToWorldTransformedVector()
        // The screen position is set as the destination, so the vector maps it back into this
        // Element's local space for the check.
        vector.setDestinationPosition(screenPosX, screenPosY)
        val canRespondToTouchAt = canRespondToTouchAt(vector)
        vector.recycle()
        return canRespondToTouchAt
    }

    /**
     * Checks if an [TransformedVector] position is inside of this Element
     *
     * @param vectorPos the position to check if it is inside
     * @return true if [vectorPos] is inside Element's Bounds
     */
    internal open fun canRespondToTouchAt(vectorPos: TransformedVector): Boolean =
            isTouchable && isTouchInsideTolerance(vectorPos)

    /**
     * Get the distance of a given Point on the screen to the Element.
     * Float.MAX_VALUE if the Element is not touchable.
     * @see ly.img.android.pesdk.ui.layer.UILayer.screenDrawRect
     * @param screenPos the screen position. This value determine relative to
     * the [UILayer.getScreenDrawRect]
     * @return the distance.
     */
    fun getTouchDistanceInPixel(screenPos: FloatArray) =
            getTouchDistanceInPixel(screenPos[0], screenPos[1])

    /**
     * Get the distance of a given Point on the screen to the Element.
     * Float.MAX_VALUE if the Element is not touchable.
     * @see ly.img.android.pesdk.ui.layer.UILayer.screenDrawRect
     * @param screenPosX the first part of the screen position. This value determine relative to
     * the [UILayer.getScreenDrawRect]
     * @param screenPosY the second part of the screen position. This value determine relative to
     * the [UILayer.getScreenDrawRect]
     * @return the distance.
     */
    fun getTouchDistanceInPixel(screenPosX: Float, screenPosY: Float): Float {
        // This follows the same obtain, use and recycle order as canRespondToTouchAt. The distance
        // is copied out before recycle.
        val vector = obtainLocalToWorldTransformedVector()
        vector.setDestinationPosition(screenPosX, screenPosY)
        val distance = getTouchDistanceInPixel(vector)
        vector.recycle()
        return distance
    }

    /**
     * Check if the given Touch is inside  of TOUCH_TOLERANCE_IN_DP
     *
     * @param screenPos  the screen position. This value determine relative to
     * the [UILayer.getScreenDrawRect]
     * @return the result if it is inside
     */
    fun isTouchInsideTolerance(screenPos: FloatArray): Boolean {
        // Only indices 0 and 1 are read. An array shorter than 2 throws.
        return isTouchInsideTolerance(screenPos[0], screenPos[1])
    }


    /**
     * Check if the given Touch is inside TOUCH_TOLERANCE_IN_DP
     *
     * @param screenPosX the first part of the screen position. This value determine relative to
     * the [UILayer.getScreenDrawRect]
     * @param screenPosY the second part of the screen position. This value determine relative to
     * the [UILayer.getScreenDrawRect]
     * @return the result if it is inside
     */
    open fun isTouchInsideTolerance(screenPosX: Float, screenPosY: Float): Boolean {
        // Subclasses that override this screen-coordinate variant bypass the TransformedVector
        // overload. canRespondToTouchAt calls the vector overload directly, so it does not use
        // this override.
        val vector = obtainLocalToWorldTransformedVector()
        vector.setDestinationPosition(screenPosX, screenPosY)
        val result = isTouchInsideTolerance(vector)
        vector.recycle()
        return result
    }

    /**
     * get the Pixel Distance of by a [vectorPos], Float.MAX_VALUE if the Element is not touchable.
     *
     * @param vectorPos the position of the touch event
     * @return distance in Pixel of the nearest Touch point inside the Element.
     */
    internal open fun getTouchDistanceInPixel(vectorPos: TransformedVector): Float {
        // Float.MAX_VALUE marks an untouchable Element as the farthest candidate. When a caller
        // picks the nearest Element, it is never chosen over a touchable one.
        return if (isTouchable)
            // getTouchDistance returns a length in local coordinates. mapRadius converts that
            // length to screen pixels so it can be compared with the pixel tolerance. It converts
            // only a length, not a position.
            invertedLocalTransformation.mapRadius(getTouchDistance(vectorPos))
        else
            Float.MAX_VALUE
    }

    /**
     * Check if the given Interaction is inside TOUCH_TOLERANCE_IN_DP
     *
     * @param vectorPos the position of the touch event
     * @return the result if it is inside
     */
    internal open fun isTouchInsideTolerance(vectorPos: TransformedVector): Boolean {
        // The tolerance is in dp, so it is multiplied by uiDensity to compare it in pixels. For
        // example, 20 dp at a density of 2 gives 40 px. An untouchable Element reports
        // Float.MAX_VALUE, which always fails this check.
        return TOUCH_TOLERANCE_IN_DP * uiDensity >= getTouchDistanceInPixel(vectorPos)
    }

    /**
     * Gets this Touch distance in the local coordinates
     */
    internal abstract fun getTouchDistance(vectorPos: TransformedVector): Float

    /**
     * TOUCH_TOLERANCE_IN_DP is a mutable static shared by every TouchableUIElement. Changing it
     * affects hit tests for all instances at once.
     */
    companion object {

        /**
         * Controls how near the Touch must be to the Object to be used.
         */
        @JvmField
        var TOUCH_TOLERANCE_IN_DP = 20f
    }
}
