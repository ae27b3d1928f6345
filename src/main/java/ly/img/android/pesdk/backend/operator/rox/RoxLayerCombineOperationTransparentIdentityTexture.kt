/*
 * Builds a new GL texture from the imgly_transparent_identity drawable with linear filtering and
 * repeat wrapping, decoding the bitmap again on each call; a null bitmap throws a
 * NullPointerException.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES30
import ly.img.android.R
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.pesdk.backend.decoder.ImageSource

internal object RoxLayerCombineOperationTransparentIdentityTexture :
    () -> GlImageTexture {

    override fun invoke(): GlImageTexture {
        return GlImageTexture().apply {
            setBehave(GLES30.GL_LINEAR, GLES30.GL_REPEAT)

            setBitmap(
                ImageSource.create(R.drawable.imgly_transparent_identity)
                    .getBitmap()!!
            )
        }
    }
}
