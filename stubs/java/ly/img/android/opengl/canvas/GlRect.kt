// Stand-in for the GPU renderer (draws nothing).
package ly.img.android.opengl.canvas

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

class GlRect : GlShape() {
    fun setShape(rect: MultiRect, transformation: Transformation?, region: MultiRect) {}

    fun setShapeInViewport(rect: MultiRect) {}

    /**
     * Empty: the SDK's version issues GL draw calls.
     */
    fun draw() {}
}
