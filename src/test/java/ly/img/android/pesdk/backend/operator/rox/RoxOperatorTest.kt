package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Bitmap
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import java.io.DataInputStream
import java.io.File
import javax.imageio.ImageIO
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxTestSource.count
import ly.img.android.pesdk.backend.operator.rox.RoxTestSource.jpeg
import ly.img.android.pesdk.backend.operator.rox.RoxTestSource.load
import ly.img.android.pesdk.backend.operator.rox.RoxTestSource.waitUntil
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.RequestResult
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.views.GlGroundTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Tests RoxOperator preview and export pipelines on real files created through RoxTestSource.
 * Preview tests build a chain of load, layer combine and screen operations and render until events
 * report progress. Export tests run load, combine and save operations through EditorSaveState
 * until it leaves export mode. They then read the written file back with ImageIO and
 * ExifInterface. The last test checks that Request and RequestResult objects go back to their
 * pools and come out reset.
 */
@RunWith(RobolectricTestRunner::class)
class RoxOperatorTest {
    private val handler = StateHandler(RuntimeEnvironment.getApplication())

    /**
     * Export mode is switched on through the save state and stays on until the save chain
     * finishes. Each render advances the export, and the 100-render bound makes a stuck export
     * fail instead of looping forever.
     */
    private fun export(suffix: String): File {
        val out = File.createTempFile("export", suffix).apply { deleteOnExit() }
        val saveState = handler.getStateModel(EditorSaveState::class.java)
        saveState.startExport(Uri.fromFile(out))
        val operator = RoxOperator(handler)
        operator.setExportOperations(RoxLoadOperation::class.java, RoxLayerCombineOperation::class.java, RoxSaveOperation::class.java)
        var renders = 0
        while (saveState.isInExportMode) {
            operator.render(false)
            check(++renders < 100) { "export does not end" }
        }
        return out
    }

    /**
     * The make tag comes from the source written by RoxTestSource.jpeg, so its presence shows EXIF
     * is carried over. Orientation must be 1, so source rotation ends up in the pixels: a 100×70
     * source with orientation 6 exports as 70×100.
     */
    private fun assertJpeg(file: File, w: Int, h: Int) {
        val image = ImageIO.read(file)
        assertEquals(w, image.width)
        assertEquals(h, image.height)
        val exif = ExifInterface(file.path)
        assertEquals("RoxTest", exif.getAttribute(ExifInterface.TAG_MAKE))
        assertEquals(1, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
    }

    @Test
    fun previewRendersTheChainAndPreloadsOncePerSource() {
        load(handler, jpeg(120, 80), 120, 80)
        handler.getStateModel(EditorShowState::class.java).setStageSize(60, 40)
        // Counts SOURCE_PRELOADED events from here on, after the load has finished.
        val preloaded = count(handler, "LoadState.SOURCE_PRELOADED")
        var dirty = 0
        val operator = RoxOperator(handler)
        // Setting the chain again leaves exactly the given list.
        operator.setOperations(RoxScreenOperation::class.java, RoxLoadOperation::class.java)
        // The second call replaces the first chain entirely.
        operator.setOperations(RoxLoadOperation::class.java, RoxLayerCombineOperation::class.java, RoxScreenOperation::class.java)
        operator.setCallback(object : RoxOperator.Callback {
            override fun onResultDirty() {
                dirty++
            }
        })
        operator.render(true)
        assertEquals(1, preloaded.get())
        val dirtyAfterFirst = dirty
        operator.render(true)
        // The second render does not preload the unchanged source again.
        assertEquals(1, preloaded.get())
        // A still image does not flag itself dirty on every render.
        assertEquals(dirtyAfterFirst, dirty)
        handler.getStateModel(EditorShowState::class.java).callPreviewDirty()
        // Marking the preview dirty through EditorShowState reaches the operator's callback.
        assertTrue(dirty > 0)
        // A new source of the same size is uploaded and preloaded too.
        load(handler, jpeg(120, 80), 120, 80)
        // Renders repeatedly until the second preload, since the upload of the new source may take
        // more than one render.
        waitUntil {
            operator.render(true)
            preloaded.get() == 2
        }
    }

    @Test
    fun brokenSourceShowsThePlaceholderAtItsSize() {
        // No size is given, so load returns only once the source is flagged broken.
        load(handler, Uri.fromFile(File("/nonexistent/source.jpg")))
        assertTrue(handler.getStateModel(LoadState::class.java).isSourceBroken())
        val showState = handler.getStateModel(EditorShowState::class.java)
        showState.setStageSize(60, 40)
        val preloaded = count(handler, "LoadState.SOURCE_PRELOADED")
        val operator = RoxOperator(handler)
        operator.setOperations(RoxLoadOperation::class.java, RoxLayerCombineOperation::class.java, RoxScreenOperation::class.java)
        // Only a loaded placeholder completes the load.
        waitUntil {
            operator.render(true)
            preloaded.get() == 1
        }
        // The image rect takes the placeholder's width, not any size from the missing file.
        assertEquals(64, showState.imageRect.width())
    }

    @Test
    fun exportJpegNativeAndSmall() {
        load(handler, jpeg(100, 70, orientation = 6), 70, 100)
        val progress = count(handler, "ProgressState.EXPORT_PROGRESS")
        assertJpeg(export(".jpg"), 70, 100)
        // More than one progress event is expected during a single export.
        assertTrue(progress.get() > 1)

        // A layer not yet set up holds the export back until it is drawn.
        var drawn = 0
        handler.getStateModel(LayerListSettings::class.java).addLayer(GlGroundTest.LayerSettings(object : GlLayer(handler) {
            var setups = 0
            // Returns false on the first call and true from the second on, so the export must wait
            // for the layer and set it up again.
            override fun glSetup() = ++setups > 1
            override fun onDrawLayer(requested: Requested) {
                drawn++
            }
            override fun isRelativeToCrop() = false
            override fun setImageRect(rect: Rect) {}
        }))
        load(handler, jpeg(40, 30), 40, 30)
        assertJpeg(export(".jpg"), 40, 30)
        // Even after the failed first setup, the layer is drawn exactly once for the export.
        assertEquals(1, drawn)
    }

    @Test
    fun exportPngIsClampedToTheFrameBuffer() {
        load(handler, jpeg(5000, 100), 5000, 100)
        val png = DataInputStream(export(".png").inputStream()).use {
            // The 16 skipped bytes are the PNG signature (8) plus the IHDR chunk's length and type
            // (4 + 4). What follows is width and height as big-endian ints, which
            // DataInputStream.readInt reads.
            it.skipBytes(16)
            intArrayOf(it.readInt(), it.readInt())
        }
        // The 5000-pixel width is clamped to the frame buffer limit, and the height drops from 100
        // to 82.
        assertEquals(GlTexture.maxFrameBufferSize, png[0])
        assertEquals(82, png[1])
    }

    @Test
    fun requestsAndResultsArePooled() {
        val request = Request.obtain()
        request.setIsPreviewMode(true)
        request.setSourceSampling(2f)
        MultiRect.obtain(0f, 0f, 100f, 50f).also { request.setRegion(it) }.recycle()
        // Sampling 2 halves the 100×50 region, so the request width is 50.
        assertEquals(50, request.width)
        // The source request keeps the sampling 2. Its height of 25 is the 50-pixel region height
        // over 2, and the texture region bottom is 25 for the same reason.
        val derived = Request.generateSourceRequest(request)
        assertEquals(2f, derived.sourceSample)
        assertEquals(25, derived.height)
        assertEquals(25f, derived.inTextureRegion.bottom, 0f)
        derived.recycle()
        request.recycle()
        val again = Request.obtain()
        // The pool hands back the last recycled request, reset: preview mode off and an empty
        // region.
        assertSame(request, again)
        assertFalse(again.isPreviewMode)
        assertTrue(again.region.isEmpty)
        again.recycle()

        val result = RequestResult.obtain()
        val bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)
        result.setResult(bitmap)
        assertEquals(4, result.asGlTexture().textureWidth)
        // Setting the flag to false before recycling lets the test check that obtain resets it to
        // true.
        result.isComplete = false
        result.recycle()
        // Recycling the result also recycles the bitmap it holds.
        assertTrue(bitmap.isRecycled)
        val reused = RequestResult.obtain()
        assertSame(result, reused)
        assertTrue(reused.isEmpty() && reused.isComplete)
        reused.recycle()
    }
}
