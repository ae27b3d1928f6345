// Stand-in for the GPU renderer (draws nothing).
package ly.img.android.opengl.programs

/**
 * Base of the shader programs.
 */
abstract class GlProgram {
    fun use() {}

    fun blitToViewPort() {}
}
