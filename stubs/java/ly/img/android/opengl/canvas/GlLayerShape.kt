// Stand-in for the GPU renderer (draws nothing).
package ly.img.android.opengl.canvas

class GlLayerShape(vertices: FloatArray, isStatic: Boolean) : GlShape() {
    fun updateVerticesData(positions: FloatArray, textureCords: FloatArray, backgroundTextureCords: FloatArray) {}
}
