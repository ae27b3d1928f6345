// Stand-in for the GPU renderer (draws nothing).
package ly.img.android.opengl

import android.graphics.Bitmap

/**
 * Raw ARGB pixels, w by h, row by row.
 */
class GlRawTextureData(val w: Int, val h: Int) {
    val data = IntArray(w * h)

    fun loadIntoBitmap(): Bitmap? =
        if (w > 0 && h > 0) Bitmap.createBitmap(data, w, h, Bitmap.Config.ARGB_8888) else null
}
