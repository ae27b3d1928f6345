// Stand-in for the GPU renderer (draws nothing).
package ly.img.android.opengl.textures

import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlObject

/**
 * Base of the textures; keeps size and filter settings only.
 */
abstract class GlTexture : GlObject() {
    var textureWidth: Int = 0
        protected set
    var textureHeight: Int = 0
        protected set
    var minFilter: Int = GLES20.GL_LINEAR
        private set
    var wrap: Int = GLES20.GL_CLAMP_TO_EDGE
        private set

    @JvmOverloads
    fun setBehave(minFilter: Int, wrap: Int = GLES20.GL_CLAMP_TO_EDGE) {
        this.minFilter = minFilter
        this.wrap = wrap
    }

    override fun onRelease() {}

    companion object {
        const val maxTextureSize = 4096
        const val maxFrameBufferSize = 4096
    }
}
