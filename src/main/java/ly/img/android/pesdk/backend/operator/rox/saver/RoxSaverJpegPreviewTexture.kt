/*
 * A singleton zero-argument factory that builds a new GlFrameBufferTexture configured with
 * GL_LINEAR on every call.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.opengl.GLES20.GL_LINEAR
import ly.img.android.opengl.textures.GlFrameBufferTexture

internal object RoxSaverJpegPreviewTexture : () -> GlFrameBufferTexture {
  override fun invoke(): GlFrameBufferTexture = GlFrameBufferTexture().also {
    // GL_LINEAR is the only setting that differs from RoxSaverJpegPrepareTexture.
    it.setBehave(GL_LINEAR)
  }
}
