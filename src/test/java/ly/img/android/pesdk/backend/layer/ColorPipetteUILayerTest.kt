/*
 * Tests ColorPipetteUILayer, which moves the pipette position kept in ColorPipetteState in
 * response to touches and draws a magnifier of the preview. In the first test the image rect
 * equals the screen. There a tap jumps straight to the touched point, a drag trails the finger and
 * is clamped to the image, and the magnifier draws only in edit mode. The second test loads a real
 * 200x100 JPEG into a 400x200 GlGround, so the image is shown at twice its size. Screen distances
 * are then halved in image pixels.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxTestSource.count
import ly.img.android.pesdk.backend.operator.rox.RoxTestSource.jpeg
import ly.img.android.pesdk.backend.operator.rox.RoxTestSource.waitUntil
import ly.img.android.pesdk.backend.views.GlGround
import ly.img.android.pesdk.backend.views.GlGroundTest
import ly.img.android.pesdk.utils.TransformedMotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ColorPipetteUILayerTest {
    private val handler = StateHandler(RuntimeEnvironment.getApplication())
    private val state = handler.getStateModel(ColorPipetteState::class.java)

    /**
     * Builds a single-pointer event at (x, y), hands it to the layer wrapped in
     * TransformedMotionEvent, then recycles the wrapper and the raw event.
     */
    private fun touch(layer: ColorPipetteUILayer, action: Int, x: Float, y: Float) {
        val event = MotionEvent.obtain(0, 0, action, x, y, 0)
        TransformedMotionEvent.obtain(event, null).also {
            layer.onMotionEvent(it)
            it.recycle()
        }
        event.recycle()
    }

    @Test
    fun tapAndDragMoveClampedPositionAndDrawMagnifier() {
        handler.getStateModel(EditorShowState::class.java).imageRectF.set(0f, 0f, 200f, 100f)
        val layer = ColorPipetteUILayer(handler)
        assertTrue(layer.onAttached())
        layer.setImageRect(Rect(0, 0, 200, 100))
        // Attaching and setting the image rect puts the pipette at the image centre, (100, 50) for
        // a 200x100 rect.
        assertEquals(100f, state.positionX, 0f)
        assertEquals(50f, state.positionY, 0f)

        // A tap jumps to the touched point.
        touch(layer, MotionEvent.ACTION_DOWN, 10f, 20f)
        touch(layer, MotionEvent.ACTION_UP, 10f, 20f)
        assertEquals(10f, state.positionX, 0f)
        assertEquals(20f, state.positionY, 0f)
        assertTrue(state.isColorDirty)

        // A drag far to the right and up trails the finger and stops at the last visible pixel.
        touch(layer, MotionEvent.ACTION_DOWN, 50f, 50f)
        touch(layer, MotionEvent.ACTION_MOVE, 60f, 50f)
        // The finger moved 10 px from 50 to 60, but the position moved only from 10 to 15. It
        // covers half the gap on this move.
        assertEquals(15f, state.positionX, 0.01f)
        repeat(30) { touch(layer, MotionEvent.ACTION_MOVE, 900f, -300f) }
        // Thirty moves toward a far point are enough to converge. x clamps to 199, the last pixel
        // of a 200-wide image, and y clamps to 0.
        assertEquals(199f, state.positionX, 0.01f)
        assertEquals(0f, state.positionY, 0.01f)

        // The magnifier shows the preview only in edit mode.
        state.setPreview(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        state.setPosition(100f, 100f)
        val bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        layer.onDrawUI(Canvas(bitmap))
        // Outside edit mode nothing is drawn, so the pixel is still fully transparent (0).
        assertEquals(0, bitmap.getPixel(110, 110))
        state.setInEditMode(true)
        layer.onDrawUI(Canvas(bitmap))
        // In edit mode the magnifier, near position (100, 100), shows the red preview at (110,
        // 110).
        assertEquals(Color.RED, bitmap.getPixel(110, 110))
        assertTrue(layer.onDetached())
    }

    @Test
    fun tapDragAndMagnifierFollowTheImageShownAtTwiceItsSize() {
        val layer = ColorPipetteUILayer(handler)
        // Registering the layer in LayerListSettings lets GlGround attach it and feed it
        // transformations.
        handler.getStateModel(LayerListSettings::class.java).addLayer(GlGroundTest.LayerSettings(layer))
        // A 400x200 view showing the 200x100 image gives a scale of 2.
        GlGround(RuntimeEnvironment.getApplication(), handler).layout(0, 0, 400, 200)
        val sourceInfo = count(handler, LoadState.Event.SOURCE_INFO)
        handler.getStateModel(LoadSettings::class.java).source = jpeg(200, 100)
        // Loaded on a worker, as on a device: it sends TRANSFORMATION before the main thread gives
        // TransformSettings the image size.
        // The image centre (100,50) is shown at screen (200,100) once the last transformation arrived.
        state.setPreview(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        state.setInEditMode(true)
        val bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        // Polls until SOURCE_INFO arrived, an initial position exists and the magnifier is drawn
        // red at the screen centre. It redraws on every pass because the right spot is reached
        // only once the last transformation is in.
        waitUntil {
            bitmap.eraseColor(Color.TRANSPARENT)
            layer.onDrawUI(Canvas(bitmap))
            sourceInfo.get() > 0 && state.hasInitialPosition() && bitmap.getPixel(200, 100) == Color.RED
        }
        // Runs tasks still posted to the main looper, so no late state update moves the pipette
        // during the touches below.
        shadowOf(Looper.getMainLooper()).idle()

        touch(layer, MotionEvent.ACTION_DOWN, 300f, 150f)
        touch(layer, MotionEvent.ACTION_UP, 300f, 150f)
        // Screen (300, 150) divided by the scale of 2 gives image (150, 75).
        assertEquals(150f, state.positionX, 0f)
        assertEquals(75f, state.positionY, 0f)

        // A drag of 40 screen pixels moves the pipette 20 image pixels once it has settled.
        touch(layer, MotionEvent.ACTION_DOWN, 100f, 100f)
        repeat(30) { touch(layer, MotionEvent.ACTION_MOVE, 140f, 100f) }
        // 40 screen pixels divided by 2 give 20 image pixels: 150 + 20 = 170, with y unchanged.
        assertEquals(170f, state.positionX, 0.01f)
        assertEquals(75f, state.positionY, 0.01f)
    }
}
