/*
 * Tests how bounding box UI elements lay out, draw and answer touches, using Robolectric's native
 * graphics so pixels can be read back. The first test scales a box by two and checks its world
 * size, which corner each touch lands on, and where paint appears. It also checks that hiding a
 * corner removes both its paint and its touch, while making it untouchable removes only the touch.
 * The other tests check the touch spot of ScaleBackgroundBoundingBoxUIElement's background thumb
 * and how EdgeUIElement keeps world and local values apart.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import ly.img.android.R
import ly.img.android.pesdk.backend.model.chunk.Transformation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BoundingBoxUIElementTest {

    /**
     * Draws the box afresh into a blank 400 x 400 bitmap on each call and returns the alpha of one
     * pixel, so 0 means nothing was painted there.
     */
    private fun alphaAt(box: UIElement, x: Int, y: Int): Int {
        val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        box.draw(Canvas(bitmap))
        return Color.alpha(bitmap.getPixel(x, y))
    }

    @Test
    fun layoutDrawAndTouchFollowSizeTransformationAndSwitches() {
        val box = BoundingBoxUIElement()
        box.worldTransformation = Transformation.permanent().apply { setScale(2f, 2f) }
        box.setPos(100f, 100f)
        box.setSize(100f, 60f)
        // 200 x 120 on screen plus 8 dp padding on each side, centred on (200, 200).
        assertEquals(216f, box.worldWidth, 0.01f)
        assertEquals(136f, box.worldHeight, 0.01f)

        // The padded box spans 92..308 by 132..268 around (200, 200), so each probe lies near one
        // corner, and the centre hits no element and gives -1.
        assertEquals(BoundingBoxUIElement.ELEMENT_TOP_LEFT, box.getTouchedElementId(92f, 132f))
        assertEquals(BoundingBoxUIElement.ELEMENT_TOP_RIGHT, box.getTouchedElementId(305f, 135f))
        assertEquals(BoundingBoxUIElement.ELEMENT_BOTTOM_RIGHT, box.getTouchedElementId(308f, 268f))
        assertEquals(BoundingBoxUIElement.ELEMENT_BOTTOM_LEFT, box.getTouchedElementId(95f, 270f))
        assertEquals(-1, box.getTouchedElementId(200f, 200f))

        // The top-left mark runs along the top edge; the top line starts 5 dp after it.
        assertNotEquals(0, alphaAt(box, 100, 132))
        assertNotEquals(0, alphaAt(box, 150, 132))
        assertEquals(0, alphaAt(box, 200, 200))

        val topLeft = box.elements.filterIsInstance<TouchableUIElement>()
            .first { it.id == BoundingBoxUIElement.ELEMENT_TOP_LEFT }
        topLeft.isVisible = false
        // With the mark hidden, the pixel and the touch it gave are both gone.
        assertEquals(0, alphaAt(box, 100, 132))
        assertEquals(-1, box.getTouchedElementId(92f, 132f))
        topLeft.isVisible = true
        // Visible but untouchable: the mark still paints, yet a touch on it finds no element.
        topLeft.isTouchable = false
        assertNotEquals(0, alphaAt(box, 100, 132))
        assertEquals(-1, box.getTouchedElementId(92f, 132f))
    }

    @Test
    fun backgroundThumbIsTouchedWhereItIsDrawn() {
        // The 64 x 64 thumb is centred 28 dp above the top edge of the padded box at (200, 200).
        val box = ScaleBackgroundBoundingBoxUIElement(R.drawable.imgly_broken_or_missing_file)
        box.setPos(200f, 200f)
        box.setSize(200f, 100f)
        box.enableBackgroundAdjustThumbs = true
        // The 200 x 100 box plus 8 dp padding has its top edge at 200 - 58 = 142, and 28 above
        // that is 114, the thumb's centre.
        assertEquals(ScaleBackgroundBoundingBoxUIElement.ELEMENT_ADJUST_BACKGROUND, box.getTouchedElementId(200f, 114f))
    }

    @Test
    fun worldPositionAndLocalBoundsKeepToTheirSpaces() {
        val edge = EdgeUIElement(EdgeUIElement.Type.TOP_LEFT)
        // Without a world transformation the world position is the position.
        edge.setWorldPos(50f, 60f)
        // Changing only y leaves worldX at the 50 set above.
        edge.y = 10f
        assertEquals(50f, edge.worldX, 0f)
        // The local bounds keep the local size, whatever the world scale.
        edge.worldTransformation = Transformation.permanent().apply { setScale(2f, 2f) }
        assertEquals(EdgeUIElement.EDGE_WIDTH_IN_DP, edge.obtainLocalBounds().width, 0.01f)
    }
}
