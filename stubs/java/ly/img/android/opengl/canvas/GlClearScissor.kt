// Stand-in for the GPU renderer (draws nothing).
package ly.img.android.opengl.canvas

import ly.img.android.pesdk.backend.model.chunk.MultiRect

class GlClearScissor {
    fun set(rect: MultiRect, region: MultiRect): GlClearScissor = this

    fun enable() {}

    fun disable() {}
}
