/*
 * Extends the bounding box with two touchable adjuster lines, one per vertical side, both tagged
 * with the same ID. onSize lets the parent place corners and edges first, then centres each
 * adjuster vertically on its side.
 */
package ly.img.android.pesdk.ui.layer

import androidx.annotation.MainThread

@MainThread
class AdjustableBoundingBoxUIElement : BoundingBoxUIElement() {

    protected val adjusterLines: List<LineUIElement> = ArrayList<LineUIElement>(2).apply {
        for (position in 0 until 2) {
            val side = LineUIElement(EdgeUIElement.EDGE_COLOR, LINE_THICKNESS_IN_DP * 2f)
            side.width = LINE_LENGTH_IN_DP * uiDensity
            side.isTouchable = true
            side.isVisible = true
            // Sets the pivot of the bounding box itself, not of the line
            relativePivot[0] = 0.5f
            relativePivot[1] = 0.5f
            // A 90 degree rotation turns the line's length into a vertical extent.
            side.rotation = 90f

            add(side)
        }
    }.alsoAddTo(elements)

    init {
        // Adds one adjuster length to the minimum height, leaving room for the vertical adjuster
        // beside the corners.
        minHeight += LINE_LENGTH_IN_DP * uiDensity

        // Both adjusters share one ID, so a hit on either side reports the same element.
        adjusterLines[0].id = ELEMENT_ADJUST
        adjusterLines[1].id = ELEMENT_ADJUST
    }

    override fun onSize(width: Float, height: Float) {
        super.onSize(width, height)

        adjusterLines[0].apply {
            x = LINE_THICKNESS_IN_DP / 2f
            // Centres the line vertically: at density 2 the width is 56, so height 200 gives y =
            // 100 - 28 = 72.
            y = height / 2f - this.width / 2f
        }

        adjusterLines[1].apply {
            x = LINE_THICKNESS_IN_DP / 2f + width
            y = height / 2f - this.width / 2f
        }
    }

    companion object {
        @JvmField
        var LINE_LENGTH_IN_DP = 28f

        @JvmField
        val ELEMENT_ADJUST = UIGroupElement.generateID()
    }
}
