package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import java.io.IOException
import java.io.InputStream
import kotlin.math.max
import kotlin.math.roundToInt
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.constant.DrawableState
import ly.img.android.pesdk.utils.BitmapFactoryUtils

/**
 * Base of the image decoders. A subclass measures its source in [decodeSize] and renders it in
 * [getBitmap] (slice, sampleSize); the other forms are derived from those two.
 */
abstract class Decoder {
    open val isVector: Boolean = false

    /**
     * Volatile, so a size measured on one thread is seen by the others. Two threads racing may
     * both call decodeSize.
     */
    @Volatile
    private var sizeCache: ImageSize? = null

    /** The source size, measured once by [decodeSize] until [invalidateSize]. */
    val size: ImageSize
        get() = sizeCache ?: decodeSize().also { sizeCache = it }

    protected abstract fun decodeSize(): ImageSize

    /**
     * Call this when the source changes; the next read of size measures again.
     */
    fun invalidateSize() {
        sizeCache = null
    }

    protected fun calculateExactSample(width: Int, height: Int, exact: Boolean): Float =
            calculateExactSample(width.toFloat(), height.toFloat(), exact)

    /**
     * Source pixels per output pixel so that the source fits into width x height. Exact gives the
     * float ratio; otherwise the largest power of two not above it, at least 1.
     */
    protected fun calculateExactSample(width: Float, height: Float, exact: Boolean): Float {
        val size = size
        // The max(..., 1f) keeps zero or negative bounds from dividing by zero. For example, a
        // 4000x3000 source into 1000x1000 gives a ratio of 4.
        val ratio = max(size.width / max(width, 1f), size.height / max(height, 1f))
        // A zero-sized source gives ratio 0, which is reported as 1.
        if (exact) return if (ratio > 0f) ratio else 1f
        var sample = 1
        // For example, a ratio of 5.3 gives 4, and a ratio of 0.5 gives 1.
        while (sample * 2 <= ratio) sample *= 2
        return sample.toFloat()
    }

    open fun getBitmap(boundsWidth: Int, boundsHeight: Int, fitIntoBounds: Boolean, state: DrawableState?): Bitmap? {
        // The rect is pooled and handed back in finally, even when the subclass throws.
        val slice = MultiRect.obtain(0, 0, size.width, size.height)
        return try {
            getBitmap(slice, calculateExactSample(boundsWidth, boundsHeight, false).roundToInt())
        } finally {
            slice.recycle()
        }
    }

    /** [bounds] is where the whole source lies, [region] the part of it to render. */
    open fun getBitmap(bounds: RectF, region: RectF): Bitmap? {
        // Source pixels per bounds unit, used to map the region into source pixels. For example,
        // bounds of 1000x750 over a 4000x3000 source give 4, so a region x of 100..200 maps to
        // 400..800.
        val scale = calculateExactSample(bounds.width(), bounds.height(), true)
        val slice = MultiRect.obtain(
                (region.left - bounds.left) * scale, (region.top - bounds.top) * scale,
                (region.right - bounds.left) * scale, (region.bottom - bounds.top) * scale
        )
        return try {
            getBitmap(slice, calculateExactSample(bounds.width(), bounds.height(), false).roundToInt())
        } finally {
            slice.recycle()
        }
    }

    /** Renders [slice] (source pixels) downsampled by [sampleSize]; null if this decoder cannot. */
    open fun getBitmap(slice: MultiRect, sampleSize: Int): Bitmap? = null

    /**
     * Falls back to the broken-image icon when the subclass renders nothing.
     */
    open val drawable: Drawable
        get() = BitmapDrawable(
                IMGLY.getAppResource(),
                getBitmap(size.width, size.height, true, null) ?: BitmapFactoryUtils.missingOrBrokenIcon()
        )

    companion object {
        /** Opens [uri] through the app's content resolver, or null if it cannot be read. */
        @JvmStatic
        fun getInputStream(uri: Uri?): InputStream? {
            uri ?: return null
            return try {
                // A missing file throws FileNotFoundException, an IOException, and so gives null.
                IMGLY.appContext.contentResolver.openInputStream(uri)
            } catch (e: IOException) {
                null
            }
        }
    }
}
