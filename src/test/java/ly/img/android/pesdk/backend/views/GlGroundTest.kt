/*
 * Checks under Robolectric that a GlGround laid out at 40 x 30 over an 80 x 60 image carries
 * editor state events through to a layer. Adding the layer through LayerListSettings attaches it
 * and hands it the view size and image rect. A dirty preview then renders the layer on the render
 * thread, but not while the editor is in the background. A UI overlay redraw invalidates the view
 * so that drawing it calls the layer's UI draw. Removing the layer detaches it again.
 */
package ly.img.android.pesdk.backend.views

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import java.util.concurrent.atomic.AtomicInteger
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxTestSource.jpeg
import ly.img.android.pesdk.backend.operator.rox.RoxTestSource.load
import ly.img.android.pesdk.backend.operator.rox.RoxTestSource.waitUntil
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ThreadUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GlGroundTest {
    /**
     * Records every callback it gets. glDraws is atomic because the test reads it while renders
     * happen off the test thread, whereas uiDraws only changes inside the test's own draw call.
     */
    class CountingLayer(handler: StateHandler) : GlLayer(handler) {
        val glDraws = AtomicInteger()
        var uiDraws = 0
        var size = 0 to 0
        var shownImageRect: Rect? = null
        val attached get() = isAttached

        init {
            // Asks for onDrawUI calls, which the uiDraws check at the end relies on.
            willDrawUi = true
        }

        override fun glSetup() = true
        override fun onDrawLayer(requested: Requested) {
            glDraws.incrementAndGet()
        }
        override fun onDrawUI(canvas: Canvas) {
            uiDraws++
        }
        override fun onSizeChanged(w: Int, h: Int) {
            size = w to h
        }
        override fun isRelativeToCrop() = false
        override fun setImageRect(rect: Rect) {
            // A copy keeps the rect as it was at call time, even if the caller reuses its object.
            shownImageRect = Rect(rect)
        }
    }

    class LayerSettings(override val layer: LayerI) : AbsLayerSettings()

    @Test
    fun eventsReachTheView() {
        val app = RuntimeEnvironment.getApplication()
        val handler = StateHandler(app)
        load(handler, jpeg(80, 60), 80, 60)
        val ground = GlGround(app, handler)
        /**
         * These 40 x 30 bounds are what the stage width and the layer's size are checked against.
         */
        ground.layout(0, 0, 40, 30)
        val showState = handler.getStateModel(EditorShowState::class.java)
        assertEquals(40, showState.stageWidth)
        /**
         * The image rect is polled rather than read at once; it should end up covering the image's
         * full 80 pixels.
         */
        waitUntil { showState.imageRect.width() == 80 }

        // LAYER_LIST attaches the layer, passes the size and renders the chain with it.
        val layer = CountingLayer(handler)
        val layers = handler.getStateModel(LayerListSettings::class.java)
        val settings = LayerSettings(layer)
        layers.addLayer(settings)
        assertTrue(layer.attached)
        assertEquals(40 to 30, layer.size)
        assertEquals(Rect(0, 0, 80, 60), layer.shownImageRect)
        waitUntil { layer.glDraws.get() > 0 }

        /**
         * Taking the count first means the next wait passes only on a render that came after the
         * dirty call.
         */
        val drawn = layer.glDraws.get()
        showState.callPreviewDirty()
        waitUntil { layer.glDraws.get() > drawn }

        // While paused nothing renders; resuming renders again.
        showState.isForeground = false
        /**
         * The empty block acts as a barrier, so renders already queued on the render thread finish
         * before the count is taken.
         */
        ThreadUtils.getGlRender().syncWithGlContext { }
        val paused = layer.glDraws.get()
        showState.callPreviewDirty()
        /**
         * The same barrier after the dirty call: a render there would have moved the count past
         * paused.
         */
        ThreadUtils.getGlRender().syncWithGlContext { }
        assertEquals(paused, layer.glDraws.get())
        showState.isForeground = true
        waitUntil { layer.glDraws.get() > paused }

        /**
         * Clearing the flag first makes the later check see only the invalidation caused by
         * triggerUiOverlayRedraw.
         */
        shadowOf(ground).clearWasInvalidated()
        showState.triggerUiOverlayRedraw()
        /**
         * Idling the main looper lets any redraw posted there run before the check.
         */
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(ground).wasInvalidated())
        /**
         * Drawing the view once should reach onDrawUI exactly once.
         */
        ground.draw(Canvas(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)))
        assertEquals(1, layer.uiDraws)

        layers.removeLayer(settings)
        assertFalse(layer.attached)
    }
}
