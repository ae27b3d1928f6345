/*
 * Helpers shared by the Rox tests. They write a real JPEG with EXIF tags, set it as the source and
 * block until the crop reflects it, and count events. Waiting works by idling the Robolectric main
 * looper again and again, so posted main-thread work runs, and sleeping briefly so background
 * threads can move on.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.robolectric.Shadows.shadowOf

/** Test helpers: a source JPEG with EXIF, loading it through the events, waiting and counting events. */
object RoxTestSource {
    fun jpeg(w: Int, h: Int, orientation: Int = 1): Uri {
        val file = File.createTempFile("source", ".jpg").apply { deleteOnExit() }
        // A blank RGB image; only its size and EXIF tags matter to the tests.
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file)
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_MAKE, "RoxTest")
            // The orientation is stored as a string; orientation 6 makes the loaded crop swap
            // width and height, as the export test expects.
            setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation")
            saveAttributes()
        }
        return Uri.fromFile(file)
    }

    /** Sets the source and waits until the crop has the size [w]×[h] (or the source is broken). */
    fun load(handler: StateHandler, uri: Uri, w: Int = 0, h: Int = 0) {
        handler.getStateModel(LoadSettings::class.java).source = uri
        val loadState = handler.getStateModel(LoadState::class.java)
        loadState.loadSourceInfo()
        // Each pass reads the crop into a fresh MultiRect and recycles it afterwards. With the
        // default 0×0 size, only a broken source can end the wait.
        waitUntil {
            val crop = handler.getStateModel(TransformSettings::class.java).getCropRect(MultiRect.obtain())
            (loadState.isSourceBroken() || crop.width == w.toFloat() && crop.height == h.toFloat()).also { crop.recycle() }
        }
    }

    fun waitUntil(condition: () -> Boolean) {
        // Polls for up to 10 seconds; after that, check fails with "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    /**
     * An AtomicInteger because events may arrive on worker threads. The callback is registered for
     * the given event only, and each call it receives is counted.
     */
    fun count(handler: StateHandler, event: String) = AtomicInteger().also { counter ->
        handler.addCallback(object : StateHandler.EventCallback {
            override fun onStateChanged(event: String, isRevert: Boolean) {
                counter.incrementAndGet()
            }
        }, event)
    }
}
