/*
 * Creates a new offscreen frame buffer texture with linear minification each time it is invoked,
 * so it can serve as a deferred initializer.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import ly.img.android.opengl.textures.GlFrameBufferTexture

/**
 * Creates the offscreen frame buffer texture.
 *
 * @suppress
 */
internal object OffscreenTextureLazy : () -> GlFrameBufferTexture {
    /**
     * No instance is cached, so each call yields a separate frame buffer texture.
     */
    override fun invoke(): GlFrameBufferTexture {
        return GlFrameBufferTexture().also { texture ->
            texture.setBehave(
                minFilter = GLES20.GL_LINEAR
            )
        }
    }
}
