package ly.img.android.pesdk.backend.operator.rox.models

import android.graphics.Bitmap
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.Recyclable

interface SourceResultI : Recyclable {
    enum class Type {
        None,
        Bitmap,
        GlTexture
    }

    /**
     * Reports which form was set last. Conversions triggered by asBitmap or asGlTexture do not
     * change it.
     */
    val nativeType: Type
    val byteSize: Int
    val isDirtySource: Boolean
    val isComplete: Boolean
    /**
     * Returns the the bitmap or create it from the openGL texture
     * @return Bitmap The result in the Bitmap that was set
     * @throws RuntimeException if no result available
     */
    fun asBitmap(): Bitmap

    /**
     * Returns the GlTexture
     * @return GlTexture The result in the GlTexture that was set
     */
    fun asGlTexture(): GlTexture
}
