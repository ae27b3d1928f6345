package ly.img.android.pesdk.utils

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import androidx.annotation.DrawableRes
import ly.img.android.IMGLY
import ly.img.android.R

object BitmapFactoryUtils {
    /** A 1x1 transparent bitmap, standing for "no image". */
    @JvmField
    val NOTHING_BITMAP: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    /** The placeholder for a missing or broken file, or a blank bitmap if it can't be loaded. */
    @JvmStatic
    fun missingOrBrokenIcon(): Bitmap = try {
        decodeResource(IMGLY.getAppResource(), R.drawable.imgly_broken_or_missing_file)
    } catch (e: Exception) {
        // On any failure the caller still gets a bitmap, never null or an exception.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    /** Decodes a bitmap resource, or draws a non-bitmap drawable (e.g. a vector) at its own size. */
    @JvmStatic
    fun decodeResource(res: Resources, @DrawableRes id: Int): Bitmap =
            BitmapFactory.decodeResource(res, id) ?: res.getDrawable(id, null).let { drawable ->
                val width = drawable.intrinsicWidth.coerceAtLeast(1)
                val height = drawable.intrinsicHeight.coerceAtLeast(1)
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                    drawable.setBounds(0, 0, width, height)
                    drawable.draw(Canvas(it))
                }
            }
}
