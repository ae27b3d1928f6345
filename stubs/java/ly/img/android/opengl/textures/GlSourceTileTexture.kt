// Stand-in for the GPU renderer (draws nothing).
package ly.img.android.opengl.textures

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * Tiled texture of an image source; all tiles count as loaded once a source is set.
 */
class GlSourceTileTexture : GlTexture() {
    @Volatile
    private var source: ImageSource? = null
    private var onUpdate: (() -> Unit)? = null

    fun setOnUpdate(block: () -> Unit) {
        onUpdate = block
    }

    fun hasSource() = source != null

    fun setSource(source: ImageSource, isExport: Boolean) {
        this.source = source
        onUpdate?.invoke()
    }

    fun loadBufferedTexture(region: MultiRect, target: GlFrameBufferTexture, fullQuality: Boolean): Boolean = hasSource()
}
