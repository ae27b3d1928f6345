package ly.img.android.pesdk.backend.layer

import android.graphics.Color
import ly.img.android.pesdk.backend.layer.base.UILayer
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * UI layer for sprite handles; only its shared handle style is used so far.
 */
abstract class TransformUILayer(stateHandler: StateHandler) : UILayer(stateHandler) {
    /**
     * Shared handle style. JvmField exposes these to Java as static fields rather than getters.
     */
    companion object {
        /** Thickness of handle strokes, in dp. */
        @JvmField
        val EDGE_THICKNESS = 2f

        @JvmField
        val LINE_COLOR = Color.WHITE
    }
}
