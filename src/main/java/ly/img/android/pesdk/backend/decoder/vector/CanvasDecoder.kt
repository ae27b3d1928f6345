/*
 * Renders a CanvasDecoderDrawable subclass, created by reflection from drawClass, into bitmaps so
 * it can serve as a vector Decoder. The drawable is built lazily through drawInstance, which tries
 * a constructor taking context and metadata, then context only, then none, and falls back to the
 * brokenDrawable placeholder when construction fails. Size requests read the drawable's size.
 * Every getBitmap variant ends in drawAsBitmap, which shifts the canvas to an optional slice and
 * scales it by the sample size before the drawable draws.
 */
package ly.img.android.pesdk.backend.decoder.vector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.Log

import androidx.annotation.Keep
import androidx.annotation.WorkerThread

import java.lang.ref.WeakReference

import kotlin.concurrent.thread
import kotlin.math.ceil
import kotlin.math.roundToInt

import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.constant.DrawableState
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.Trace

/**
 * This class is an Android Canvas wrapper.
 * Here you can simply draw on to an [Canvas].
 * To create a new [CanvasDecoder] create a subclass of [CanvasDecoderDrawable]  and pass
 * this class as the [CanvasDecoder.drawClass].
 *
 * If you have a Proguard enabled and get Errors like
 * "..., this could be a Proguard/R8 Issue"
 * The constructor the class you want to pass as a [drawClass] must be keep.
 * Like this lines added in your proguard rules:
 *
 * ``-keep class package.path.for.your.CanvasDecoderDrawable { <init>(); }``
 * Insert the real class path.
 *
 * OR simply keep all constructors:
 * ``-keepclasseswithmembers class package.path.for.your.CanvasDecoderDrawable {
 *        *** <init>(...);
 *     }``
 *
 */
@Keep
open class CanvasDecoder(context: Context,
                         private var drawClass: Class<out CanvasDecoderDrawable>,
                         private var metadata: Map<String, String>? = null
) : Decoder() {
    /**
     * Held weakly so the decoder does not keep the context alive; get() can yield null, and that
     * null is then passed to the drawable constructors.
     */
    private val contextValue: WeakReference<Context> = WeakReference(context)

    /**
     * Placeholder returned when drawClass cannot be instantiated; it reports a fixed 1024x1024
     * size and draws an error message instead of content.
     */
    private val brokenDrawable: CanvasDecoderDrawable = object : CanvasDecoderDrawable(context) {
        override fun calculateSize(): ImageSize {
            return ImageSize(1024, 1024)
        }

        override fun draw(canvas: Canvas) {
            val paint = TextPaint()
            paint.color = Color.BLACK
            paint.textSize = 100.0f
            paint.textAlign = Paint.Align.CENTER
            canvas.drawRect(0f, 0f, 1024f, 1024f, paint)
            paint.color = Color.WHITE
            val fontMetrics = paint.fontMetrics
            val hight = fontMetrics.bottom - fontMetrics.top
            // Starts one and a half line heights above the centre, so the three baselines sit at
            // 512 - 1.5h, 512 - 0.5h and 512 + 0.5h and the block stays roughly centred; with h =
            // 120 they are 332, 452 and 572.
            var linePos = 512f - (hight * 1.5f)
            canvas.drawText("Can't create Class", 512f, linePos, paint)
            linePos += hight
            canvas.drawText("this could be a", 512f, linePos, paint)
            linePos += hight
            canvas.drawText("Proguard/R8 Issue", 512f, linePos, paint)
        }

    }

    internal val drawInstance: SingletonReference<CanvasDecoderDrawable> = SingletonReference(
            onConstructing = {
                try {
                    try {
                        // A missing (Context, Map) constructor drops to the context-only one, and
                        // if that is also missing the outer catch tries the no-argument
                        // constructor.
                        drawClass.getConstructor(Context::class.java, Map::class.java).newInstance(contextValue.get(), metadata)
                    } catch (e: NoSuchMethodException) {
                        drawClass.getConstructor(Context::class.java).newInstance(contextValue.get())
                    }
                } catch (e: NoSuchMethodException) {
                    try {
                        drawClass.newInstance()
                    } catch (e: InstantiationException) {
                        Log.e("FATAL EXCEPTION", "\n" + """
                    Can't create new ${drawClass.name}(context),
                    because you need a constructor with the context parameter only OR without any parameter.
                    If you have this constructor this could be a proguard issue.
                 """.trimIndent(), e)
                        // Only an InstantiationException from the no-argument constructor is
                        // turned into the placeholder here; other failures of the first two
                        // attempts reach the generic catch below.
                        brokenDrawable
                    }
                } catch (e: Exception) {
                    Log.e("FATAL EXCEPTION", "Can't create CanvasDecoder.Drawable instance, because", e)
                    brokenDrawable
                }
            }
    )

    /**
     * Destroys the held drawable before invalidating the size, so a size decoded afterwards goes
     * through drawInstance again.
     */
    fun invalidate() {
        drawInstance.forceDestroy()
        invalidateSize()
    }

    override val isVector: Boolean = true

    @WorkerThread
    override fun decodeSize(): ImageSize =
            if (ThreadUtils.thisIsUiThread()) {
                Log.e("CanvasDrawable", "DecodeSize in mainThread not allowed\n" + Trace.stackAll())

                try {
                    val mainJob = ThreadUtils.HotWaitThreadSync<ImageSize?>()
                    mainJob.startJob()
                    thread {
                        // A null drawable yields ImageSize.ZERO rather than null, so waitForJob's
                        // result can be cast to ImageSize.
                        mainJob.jobDone(drawInstance.value?.size ?: ImageSize.ZERO)
                    }
                    mainJob.waitForJob() as ImageSize
                } catch (e: Exception) {
                    e.printStackTrace()
                    ImageSize.ZERO
                }
            } else {
                drawInstance.value?.size ?: ImageSize.ZERO
            }


    /**
     * Ignores fitIntoBounds and state and draws the whole content, with a null slice, at the
     * sample size computed for the requested bounds.
     */
    @WorkerThread
    override fun getBitmap(boundsWidth: Int, boundsHeight: Int, fitIntoBounds: Boolean, state: DrawableState?): Bitmap? =
            drawAsBitmap(null, calculateExactSample(boundsWidth, boundsHeight, true))

    @WorkerThread
    override fun getBitmap(bounds: RectF, region: RectF): Bitmap? {
        val imageSlice = calculateImageSlice(bounds, region)
        val bitmapSampleSize = calculateExactSample(bounds.width(), bounds.height(), true)
        val bitmap = drawAsBitmap(imageSlice, bitmapSampleSize)
        // The slice is only needed while drawing, so it is recycled before the bitmap is returned.
        imageSlice.recycle()
        return bitmap
    }

    @WorkerThread
    override fun getBitmap(slice: MultiRect, sampleSize: Int): Bitmap? {
        return drawAsBitmap(slice, sampleSize.toFloat())
    }

    @WorkerThread
    protected fun calculateImageSlice(bounds: RectF, region: RectF): MultiRect {
        val bitmapSampleSize = calculateExactSample(bounds.width(), bounds.height(), true)

        val imageRegion = MultiRect.obtain(region)
        imageRegion.offset(-bounds.left, -bounds.top)
        imageRegion.scaleSize(bitmapSampleSize)

        return imageRegion
    }

    override val drawable: Drawable
        get() {
            // Logs a warning and returns the missing-or-broken icon instead of rendering the
            // drawable.
            Log.w("IMGLY", "getDrawable is not implemented for CanvasDecoder.")
            return BitmapDrawable(IMGLY.getAppResource(), BitmapFactoryUtils.missingOrBrokenIcon())
        }

    private fun drawAsBitmap(slice: MultiRect?, sampleSize: Float): Bitmap {
        val canvas: Canvas
        val bitmap: Bitmap
        if (slice != null) {
            // Output pixels are the slice size divided by the sample size; a 1000x500 slice at
            // sample 4 gives a 250x125 bitmap.
            val width = (slice.width() / sampleSize).roundToInt().butMin(1)
            val height = (slice.height() / sampleSize).roundToInt().butMin(1)
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            canvas = Canvas(bitmap)
            // Moves the slice's top-left corner to the bitmap origin, in output pixels.
            canvas.translate(-slice.left / sampleSize, -slice.top / sampleSize)
        } else {
            // Without a slice the full content size from the decoder is sampled the same way.
            val width = (size.width / sampleSize).roundToInt().butMin(1)
            val height = (size.height / sampleSize).roundToInt().butMin(1)
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            canvas = Canvas(bitmap)
        }

        canvas.save()
        try {
            // Scaling by 1 / sampleSize lets the drawable draw in its own content coordinates
            // while the bitmap receives sampled pixels; the translate above happens first, so it
            // stays in output pixels.
            canvas.scale(1 / sampleSize, 1 / sampleSize)

            drawInstance.value?.draw(canvas)
        } finally {
            // Restoring in finally keeps the canvas state balanced even when the drawable throws.
            canvas.restore()
        }

        // Detaches the bitmap from the canvas before it is returned.
        canvas.setBitmap(null)
        return bitmap
    }

    companion object {
        private val density = IMGLY.getAppResource().displayMetrics.density
        private val maxCacheSize = ceil((16384 * density).toDouble() * density).toInt()
    }

}
