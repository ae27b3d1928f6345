/*
 * A singleton zero-argument factory that builds a new GlFrameBufferTexture configured with
 * GL_NEAREST on every call.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.opengl.GLES20.GL_NEAREST
import ly.img.android.opengl.textures.GlFrameBufferTexture

internal object RoxSaverJpegPrepareTexture : () -> GlFrameBufferTexture {
  override fun invoke(): GlFrameBufferTexture = GlFrameBufferTexture().also {
    // GL_NEAREST is the only setting that differs from RoxSaverJpegPreviewTexture.
    it.setBehave(GL_NEAREST)
  }
}
