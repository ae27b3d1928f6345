/*
 * Checks CanvasDecoder, which turns a CanvasDecoderDrawable subclass, given only by its class,
 * into bitmaps and a drawable. Native graphics mode makes Robolectric draw real pixels, so colours
 * can be read back. HalvesDrawable puts known colours at known places. UnbuildableDrawable has
 * only an Int constructor, which drives the decoder onto its fallback path: a 1024x1024 size, a
 * black bitmap and the broken-file icon.
 */
package ly.img.android.pesdk.backend.decoder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import ly.img.android.pesdk.backend.decoder.vector.CanvasDecoder
import ly.img.android.pesdk.backend.decoder.vector.CanvasDecoderDrawable
import ly.img.android.pesdk.backend.model.ImageSize
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** 200x100: left half red, right half blue. */
class HalvesDrawable(context: Context?) : CanvasDecoderDrawable(context) {
    /**
     * The 2:1 aspect is why a whole-image request for 100x100 comes back 100x50 below.
     */
    override fun calculateSize() = ImageSize(200, 100)

    override fun draw(canvas: Canvas) {
        val paint = Paint()
        paint.color = Color.RED
        canvas.drawRect(0f, 0f, 100f, 100f, paint)
        paint.color = Color.BLUE
        canvas.drawRect(100f, 0f, 200f, 100f, paint)
    }
}

/** Has no constructor CanvasDecoder can call. */
class UnbuildableDrawable(@Suppress("UNUSED_PARAMETER") value: Int) : CanvasDecoderDrawable() {
    override fun calculateSize() = ImageSize(1, 1)
    override fun draw(canvas: Canvas) = Unit
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CanvasDecoderTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Yields width, height and then the colour at each (x, y) pair. The xy values are taken in
     * twos, so callers must pass an even count; a lone last value makes the destructuring fail.
     */
    private fun Bitmap.sizeAndColors(vararg xy: Int) =
        listOf(width, height) + xy.toList().chunked(2).map { (x, y) -> getPixel(x, y) }

    @Test
    fun drawsWholeRegionAndPlaceholder() {
        val decoder = CanvasDecoder(app, HalvesDrawable::class.java)
        // Read on the main thread, so the size is measured on a helper thread.
        assertEquals(ImageSize(200, 100), decoder.size)

        val whole = decoder.getBitmap(100, 100, true, null)!!
        assertEquals(Bitmap.Config.ARGB_8888, whole.config)
        // At half scale the red half covers x 0 to 49, so (25, 25) is red and (75, 25) is blue.
        assertEquals(listOf(100, 50, Color.RED, Color.BLUE), whole.sizeAndColors(25, 25, 75, 25))

        // The third quarter of the image, at sample size 2.
        val region = decoder.getBitmap(RectF(0f, 0f, 100f, 50f), RectF(50f, 0f, 75f, 50f))!!
        // The result is 25x50 and both corners are blue, so the whole region falls in the right
        // half of the image.
        assertEquals(listOf(25, 50, Color.BLUE, Color.BLUE), region.sizeAndColors(1, 1, 24, 49))

        // No drawable form: the broken-file icon from the app resources stands in.
        val icon = (decoder.drawable as BitmapDrawable).bitmap
        assertEquals(64, icon.width)

        val broken = CanvasDecoder(app, UnbuildableDrawable::class.java)
        // With no drawable to build, the decoder falls back to a 1024x1024 size and draws black.
        assertEquals(ImageSize(1024, 1024), broken.size)
        assertEquals(listOf(256, 256, Color.BLACK), broken.getBitmap(256, 256, true, null)!!.sizeAndColors(2, 2))
    }
}
