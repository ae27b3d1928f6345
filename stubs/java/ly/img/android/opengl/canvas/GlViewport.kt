// Stand-in for the GPU renderer (draws nothing).
package ly.img.android.opengl.canvas

class GlViewport {
    fun enable(width: Int, height: Int) {}

    fun disable() {}
}
