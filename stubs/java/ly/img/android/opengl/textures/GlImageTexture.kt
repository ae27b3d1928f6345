// Stand-in for the GPU renderer (draws nothing).
package ly.img.android.opengl.textures

import android.graphics.Bitmap

/**
 * Texture of a bitmap; its size is the bitmap's.
 */
class GlImageTexture : GlTexture() {
    @set:JvmName("setBitmapValue")
    var bitmap: Bitmap? = null
        set(value) {
            field = value
            textureWidth = value?.width ?: 0
            textureHeight = value?.height ?: 0
        }

    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
    }
}
