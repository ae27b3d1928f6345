// Stand-in for the GPU renderer (draws nothing).
package ly.img.android.opengl

object EGLLogWrapper {
    @JvmStatic
    fun readGlError() {}
}
