/*
 * Tests base GlLayer behaviour through a minimal subclass. onAttached and onDetached return true
 * only when they change the state. A layer hears world-transformation changes only while attached,
 * and repeated render calls merge into fewer preview and UI events. The second test checks that
 * WatermarkGlLayer's texture holds the same bitmap PESDK.checkFitting produces for a blank 512x512
 * bitmap.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import ly.img.android.PESDK
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlLayerTest {
    private val handler = StateHandler(RuntimeEnvironment.getApplication())
    private val showState = handler.getStateModel(EditorShowState::class.java)

    /**
     * Does nothing but count onWorldTransformationChanged calls, so the test can see when the
     * layer is listening.
     */
    private class CountingLayer(stateHandler: StateHandler) : GlLayer(stateHandler) {
        var transformationCalls = 0
        override fun glSetup() = true
        override fun onDrawLayer(requested: Requested) {}
        override fun isRelativeToCrop() = false
        override fun setImageRect(rect: Rect) {}
        override fun onWorldTransformationChanged(showState: EditorShowState) {
            transformationCalls++
            super.onWorldTransformationChanged(showState)
        }
    }

    /**
     * Transformation changes and some events reach the layer only through posted main-looper
     * tasks, so the test must idle before counting.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun attachListensUntilDetachAndRenderRequestsMerge() {
        val layer = CountingLayer(handler)
        assertTrue(layer.onAttached())
        assertFalse(layer.onAttached())
        showState.setStageSize(100, 100)
        idle()
        // One stage-size change reaches the attached layer exactly once.
        assertEquals(1, layer.transformationCalls)

        var previewDirty = 0
        var uiInvalid = 0
        handler.addCallback(object : StateHandler.EventCallback {
            override fun onStateChanged(event: String, isRevert: Boolean) {
                if (event == EditorShowState.Event.PREVIEW_DIRTY) previewDirty++ else uiInvalid++
            }
        }, EditorShowState.Event.PREVIEW_DIRTY, EditorShowState.Event.UI_OVERLAY_INVALID)
        layer.willDrawUi = true
        repeat(3) { layer.render() }
        // Three renders in a row raise one PREVIEW_DIRTY at once. The looper then adds one more,
        // and UI_OVERLAY_INVALID fires twice, not three times.
        assertEquals(1, previewDirty)
        idle()
        assertEquals(2, previewDirty)
        assertEquals(2, uiInvalid)

        assertTrue(layer.onDetached())
        assertFalse(layer.onDetached())
        showState.setStageSize(200, 200)
        idle()
        // Still 1: after detaching, the new stage size no longer reaches the layer.
        assertEquals(1, layer.transformationCalls)
    }

    @Test
    fun watermarkIsSetUpAndDrawnWithTheFittingBitmap() {
        val layer = WatermarkGlLayer(handler)
        val request = Request.obtain()
        request.setRegion(MultiRect.obtain(0f, 0f, 512f, 512f))
        layer.glDrawLayer(request)
        layer.glDrawLayer(request)
        request.recycle()

        // Reads the private texture field by reflection to compare what was uploaded.
        val texture = WatermarkGlLayer::class.java.getDeclaredField("texture")
            .apply { isAccessible = true }.get(layer) as GlImageTexture
        val blank = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
        val expected = PESDK.checkFitting(blank, RectF(0f, 0f, 512f, 512f), 0f, 0f)!!
        assertEquals(512, texture.textureWidth)
        assertTrue(expected.sameAs(texture.bitmap))
        // checkFitting drew into the blank bitmap, so the comparison is not between two empty
        // bitmaps.
        assertTrue(expected.getPixel(256, 256) != 0)
    }
}
