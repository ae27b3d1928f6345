package ly.img.android.pesdk.backend.operator.rox.models

import android.graphics.Bitmap
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.Recyclable

interface ResultI : Recyclable {
    val byteSize: Int
    var isDirtySource: Boolean
    var isComplete: Boolean
    fun setResult(result: GlTexture): ResultI
    fun setResult(result: Bitmap): ResultI
    /**
     * Returns the same object seen through its read-only source interface.
     */
    fun asSourceResult(): SourceResultI

    /**
     * Checks whether the object has a result
     * @return boolean True if result is set
     */
    fun hasResult(): Boolean
}
