// Stand-in for the GPU renderer (draws nothing).
package ly.img.android.opengl.programs

import ly.img.android.opengl.textures.GlTexture

class GlProgramShiftOrderAndConvertToYUV : GlProgram() {
    fun setUniformImage(texture: GlTexture) {}
}
