package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import androidx.annotation.MainThread
import java.util.concurrent.atomic.AtomicInteger
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * An element made of child elements, which are laid out in its local space by [onSize].
 */
@MainThread
open class UIGroupElement : UIElement() {

    /** The children, drawn in this order. */
    val elements: MutableList<UIElement> = ArrayList()

    override var worldTransformation: Transformation?
        get() = super.worldTransformation
        set(value) {
            // A new transformation can change the world size, so the children are laid out again.
            super.worldTransformation = value
            onSize(worldWidth, worldHeight)
        }

    override fun setSize(width: Float, height: Float) {
        super.setSize(width, height)
        // Called after super, so worldWidth and worldHeight already hold the new size.
        onSize(worldWidth, worldHeight)
    }

    /**
     * Called after each size change with the size in world space; lay out the children here.
     */
    open fun onSize(width: Float, height: Float) {}

    /** The canvas already holds this group's transformation. */
    override fun onDraw(canvas: Canvas) {
        for (element in elements) {
            element.draw(canvas)
        }
    }

    /**
     * @return the id of the visible, touchable child nearest to the screen position, if within the
     * touch tolerance, else -1. On a tie the later (topmost) child wins.
     */
    fun getTouchedElementId(screenX: Float, screenY: Float): Int {
        // Pooled; recycled before returning.
        val vector = obtainLocalToWorldTransformedVector()
        // The source position is the point in this group's local space, where the children live.
        vector.setDestinationPosition(screenX, screenY)
        var nearestId = -1
        // Starts at the touch tolerance, so a child farther than that is never picked.
        var nearestDistance = TouchableUIElement.TOUCH_TOLERANCE_IN_DP * uiDensity
        for (element in elements) {
            if (element is TouchableUIElement && element.isVisible) {
                val distance = element.getTouchDistanceInPixel(vector)
                // `<=` lets a later child with an equal distance replace an earlier one. Later
                // children are drawn on top.
                if (distance <= nearestDistance) {
                    nearestDistance = distance
                    nearestId = element.id
                }
            }
        }
        vector.recycle()
        return nearestId
    }

    companion object {
        /**
         * Atomic, so ids stay unique across threads. The first id is 1, so no id equals the -1
         * meaning "none".
         */
        private val lastId = AtomicInteger(0)

        /** @return a new id, unique in this process. */
        @JvmStatic
        fun generateID(): Int = lastId.incrementAndGet()
    }
}

/** Adds this element to [list] and returns it. */
fun <T : UIElement> T.alsoAddTo(list: MutableCollection<in T>): T {
    // Returns the element for chaining, e.g. in a property initialiser.
    list.add(this)
    return this
}

/** Adds all these elements to [list] and returns this collection. */
fun <T : UIElement, C : Collection<T>> C.alsoAddTo(list: MutableCollection<in T>): C {
    list.addAll(this)
    return this
}
