// Stand-in for the GPU renderer (draws nothing).
package ly.img.android.opengl.canvas

import ly.img.android.opengl.programs.GlProgram
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * Base of the shapes. Points are x,y pairs; no flip is applied between region and GL coordinates.
 */
abstract class GlShape {
    fun enable(program: GlProgram) {}

    fun disable() {}

    companion object {
        /** Corners l,t / l,b / r,t / r,b of the whole viewport. */
        @JvmField
        val FILL_VIEWPORT_VERTICES_DATA = floatArrayOf(-1f, -1f, -1f, 1f, 1f, -1f, 1f, 1f)

        /** Maps points in place from region coordinates to 0..1. */
        @JvmStatic
        fun normalizeToTextureCords(points: FloatArray, region: MultiRect) {
            for (i in 0 until points.size - 1 step 2) {
                points[i] = (points[i] - region.left) / region.width()
                points[i + 1] = (points[i + 1] - region.top) / region.height()
            }
        }

        /** Maps points in place from region coordinates to -1..1. */
        @JvmStatic
        fun normalizeToVertexCords(points: FloatArray, region: MultiRect) {
            normalizeToTextureCords(points, region)
            for (i in points.indices) {
                points[i] = points[i] * 2f - 1f
            }
        }
    }
}
