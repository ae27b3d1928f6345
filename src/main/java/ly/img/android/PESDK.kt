package ly.img.android

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

object PESDK {
    @JvmStatic
    fun getAppResource(): Resources = IMGLY.getAppResource()

    /**
     * The JvmName avoids a JVM signature clash with getAppResource().
     */
    @get:JvmName("appResourceValue")
    val appResource: Resources
        get() = IMGLY.getAppResource()

    val appContext: Context
        get() = IMGLY.getAppContext()

    /**
     * Draws the watermark of an unlicensed product into [rect] of [bitmap] and returns the bitmap
     * (a copy if it is immutable). The watermark is a plain half-transparent rounded rect.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun checkFitting(bitmap: Bitmap, rect: RectF, a: Float, b: Float): Bitmap? {
        // A Canvas on an immutable bitmap throws, so an ARGB_8888 mutable copy is drawn on and
        // returned instead.
        val result = if (bitmap.isMutable) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)
        // The inset is a tenth of the shorter side and is also the corner radius. For example, a
        // 200x100 rect gives an inset of 10 and a 180x80 shape.
        val inset = minOf(rect.width(), rect.height()) * 0.1f
        val shape = RectF(rect.left + inset, rect.top + inset, rect.right - inset, rect.bottom - inset)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.argb(128, 255, 255, 255)
        }
        Canvas(result).drawRoundRect(shape, inset, inset, paint)
        return result
    }
}
