/*
 * LoadState works out the type and size of the source on a worker once LoadSettings.source is set
 * and the editor is ready. load() polls for that, then drains the main looper. The callback is
 * registered with no event filter, so it records every event the handler sends. The tests cover a
 * readable PNG, a missing file after a good one, and a null source followed by a good one.
 */
package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Looper
import java.awt.image.BufferedImage
import java.io.File
import java.util.Collections
import javax.imageio.ImageIO
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoadStateTest {
    private val handler = StateHandler(RuntimeEnvironment.getApplication(), IMGLYProduct.PESDK)
    /**
     * Synchronized because events can arrive from the worker thread while the test thread reads
     * the list.
     */
    private val events: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val loadState = handler.getStateModel(LoadState::class.java)

    init {
        handler.addCallback(object : StateHandler.EventCallback {
            override fun onStateChanged(event: String, isRevert: Boolean) {
                events.add(event)
            }
        })
    }

    /** Sets the source, marks the editor ready and waits for the worker load. */
    private fun load(uri: Uri?) {
        events.clear()
        handler.getStateModel(LoadSettings::class.java).source = uri
        handler.getStateModel(EditorShowState::class.java).isReady = true
        val end = System.currentTimeMillis() + 5000
        // A null source never sends SOURCE_INFO, so then only the ready flag is awaited. Five
        // seconds pass before the assertion fails.
        while (!(loadState.isSourceInfoReady() && (uri == null || "LoadState.SOURCE_INFO" in events))) {
            assertTrue("source info not loaded", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
        // The short sleep and the looper drain let work posted after SOURCE_INFO, such as the crop
        // update, finish before the assertions run.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun png() = File(RuntimeEnvironment.getApplication().cacheDir, "source.png").also {
        // ImageIO from the host JVM writes a 40x30 transparent PNG, which the loader must report
        // as 40x30.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB), "png", it)
    }.let { Uri.fromFile(it) }

    @Test
    fun pngFileBecomesImageSource() {
        load(png())

        assertEquals(LoadState.SourceType.IMAGE, loadState.sourceType)
        assertFalse(loadState.isSourceBroken())
        assertEquals(ImageSize(40, 30), loadState.getSourceSize())
        val loadEvents = events.filter { it.startsWith("LoadState.") }
        // Exactly these two LoadState events, in this order.
        assertEquals(listOf("LoadState.IS_READY", "LoadState.SOURCE_INFO"), loadEvents)
        // SOURCE_INFO reaches the transform settings, which take the image as the crop.
        val crop = handler.getStateModel(TransformSettings::class.java).getCropRect(MultiRect.obtain())
        assertEquals(40f, crop.width, 0f)
        assertEquals(30f, crop.height, 0f)
    }

    @Test
    fun missingFileIsBroken() {
        // Nothing of the image before it stays.
        load(png())
        // Loading a missing file after a good PNG shows that the earlier 40x30 size is cleared to
        // ZERO.
        load(Uri.fromFile(File(RuntimeEnvironment.getApplication().cacheDir, "missing.png")))

        assertEquals(LoadState.SourceType.BROKEN, loadState.sourceType)
        assertTrue(loadState.isSourceBroken())
        assertEquals(ImageSize.ZERO, loadState.getSourceSize())
        assertTrue(events.containsAll(listOf("LoadState.IS_READY", "LoadState.SOURCE_IS_BROKEN", "LoadState.SOURCE_IS_UNSUPPORTED")))
    }

    @Test
    fun emptySourceIsBrokenWithoutEvents() {
        load(null)

        assertTrue(loadState.isSourceBroken())
        assertEquals(ImageSize.ZERO, loadState.getSourceSize())
        // A null source is broken, yet sends no LoadState events at all.
        assertTrue(events.none { it.startsWith("LoadState.") })
        // A later source on the handler still loads.
        load(png())
        assertEquals(LoadState.SourceType.IMAGE, loadState.sourceType)
    }
}
