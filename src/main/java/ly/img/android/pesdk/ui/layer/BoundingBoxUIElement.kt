/*
 * Builds a rectangular frame from four touchable corner elements and four connecting lines, all
 * added to the group's elements. onSize places the right and bottom corners at the given size,
 * then spans each line between two corners, leaving a fixed gap at each end. Line placement reads
 * the corners' local bounds, so corners must be moved before lines. The reported world size adds
 * padding on every side. Corner IDs are generated once for the class and shared by all instances.
 */
package ly.img.android.pesdk.ui.layer

import androidx.annotation.MainThread
import ly.img.android.pesdk.backend.model.chunk.MultiRect

@MainThread
open class BoundingBoxUIElement : UIGroupElement() {
    private val edgeTopLeft: TouchableUIElement = EdgeUIElement(EdgeUIElement.Type.TOP_LEFT).apply {
        id = ELEMENT_TOP_LEFT
    }.alsoAddTo(elements)
    private val edgeTopRight: TouchableUIElement = EdgeUIElement(EdgeUIElement.Type.TOP_RIGHT).apply {
        id = ELEMENT_TOP_RIGHT
    }.alsoAddTo(elements)
    private val edgeBottomLeft: TouchableUIElement = EdgeUIElement(EdgeUIElement.Type.BOTTOM_LEFT).apply {
        id = ELEMENT_BOTTOM_LEFT
    }.alsoAddTo(elements)
    private val edgeBottomRight: TouchableUIElement = EdgeUIElement(EdgeUIElement.Type.BOTTOM_RIGHT).apply {
        id = ELEMENT_BOTTOM_RIGHT
    }.alsoAddTo(elements)

    /**
     * Index order used by onSize: 0 top, 1 bottom, 2 left, 3 right.
     */
    private val lines: List<LineUIElement> = ArrayList<LineUIElement>(4).apply {
        repeat(4) {
            add(LineUIElement(thicknessInDp = LINE_THICKNESS_IN_DP))
        }
    }.alsoAddTo(elements)

    /**
     * Adds padding on both sides to the stored width: at density 2, a stored width 100 reads back
     * as 100 + 8 * 2 * 2 = 132. The setter stores the value without removing padding.
     */
    override var worldWidth: Float
        get() = super.worldWidth + PADDING_IN_DP * uiDensity * 2f
        set(value) {
            super.worldWidth = value
        }

    override var worldHeight: Float
        get() = super.worldHeight + PADDING_IN_DP * uiDensity * 2f
        set(value) {
            super.worldHeight = value
        }


    init {
        // Each minimum fits two corners plus a gap at each end, giving 10 dp of gap per axis,
        // scaled by density.
        minWorldWidth = (EdgeUIElement.EDGE_WIDTH_IN_DP * 2 + EDGE_LINE_GAP_IN_DP * 2) * uiDensity
        minWorldHeight = (EdgeUIElement.EDGE_HEIGHT_IN_DP * 2 + EDGE_LINE_GAP_IN_DP * 2) * uiDensity
        relativePivot[0] = .5f
        relativePivot[1] = .5f
    }


    /**
     * The top-left corner is not moved here; every other corner is placed from width and height.
     */
    override fun onSize(width: Float, height: Float) {

        edgeTopRight.apply {
            x = width
            y = 0f
        }


        edgeBottomRight.apply {
            x = width
            y = height
        }

        edgeBottomLeft.apply {
            x = 0f
            y = height
        }

        //TopLine
        lines[0].apply {
            val p1 = edgeTopLeft.obtainLocalBounds()
            val p2 = edgeTopRight.obtainLocalBounds()
            // The top line starts one gap right of the top-left corner and ends one gap left of
            // the top-right corner, at the corners' top.
            setPos(p1.right + EDGE_LINE_GAP_IN_DP * uiDensity, p1.top,
                    p2.left - EDGE_LINE_GAP_IN_DP * uiDensity, p2.top, LineUIElement.ThicknessDirection.TOP)
            p1.recycle()
            p2.recycle()
        }
        //Bottom-Line
        lines[1].apply {
            val p1 = edgeBottomLeft.obtainLocalBounds()
            val p2 = edgeBottomRight.obtainLocalBounds()
            setPos(p1.right + EDGE_LINE_GAP_IN_DP * uiDensity, p1.bottom,
                    p2.left - EDGE_LINE_GAP_IN_DP * uiDensity, p2.bottom, LineUIElement.ThicknessDirection.TOP)
            p1.recycle()
            p2.recycle()
        }

        //Left-Line
        lines[2].apply {
            val p1 = edgeTopLeft.obtainLocalBounds()
            val p2 = edgeBottomLeft.obtainLocalBounds()
            // The left line runs downward from one gap below the top-left corner to one gap above
            // the bottom-left corner.
            setPos(p1.left, p1.bottom + EDGE_LINE_GAP_IN_DP * uiDensity,
                    p2.left, p2.top - EDGE_LINE_GAP_IN_DP * uiDensity, LineUIElement.ThicknessDirection.TOP)
            p1.recycle()
            p2.recycle()
        }

        //Right-Line
        lines[3].apply {
            val p1 = edgeTopRight.obtainLocalBounds()
            val p2 = edgeBottomRight.obtainLocalBounds()
            // The right line runs upward, from the bottom-right corner to the top-right corner,
            // the reverse of the left line's direction.
            setPos(p2.right, p2.top - EDGE_LINE_GAP_IN_DP * uiDensity,
                    p1.right, p1.bottom + EDGE_LINE_GAP_IN_DP * uiDensity, LineUIElement.ThicknessDirection.TOP)
            p1.recycle()
            p2.recycle()
        }
    }

    companion object {
        @JvmStatic
        val PADDING_IN_DP = 8f
        @JvmStatic
        val EDGE_LINE_GAP_IN_DP = 5f
        @JvmStatic
        val LINE_THICKNESS_IN_DP = 2f

        /**
         * These IDs are created when the companion object initialises, so all boxes share one set.
         */
        @JvmStatic
        val ELEMENT_TOP_LEFT = UIGroupElement.generateID()
        @JvmStatic
        val ELEMENT_TOP_RIGHT = UIGroupElement.generateID()
        @JvmStatic
        val ELEMENT_BOTTOM_LEFT = UIGroupElement.generateID()
        @JvmStatic
        val ELEMENT_BOTTOM_RIGHT = UIGroupElement.generateID()
    }
}
