package ly.img.android.pesdk.backend.layer.base

import androidx.annotation.WorkerThread
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * A GL layer that can read what is drawn below it (the backdrop) while it draws.
 * It is no [GlLayer], so the compositor can tell the two apart.
 */
abstract class GlBackdropLayer(stateHandler: StateHandler) : GlLayerBase(stateHandler) {

    /** True if [onDrawLayer] needs the backdrop texture. */
    abstract fun needBackdrop(): Boolean

    /**
     * Called only after glSetup has succeeded. The backdrop may be null, so implementations must
     * handle that.
     */
    @WorkerThread
    abstract fun onDrawLayer(requested: Requested, backdrop: GlFrameBufferTexture?)

    /**
     * Sets the layer up on the first call (glSetup is retried until it succeeds), then draws it.
     * @return false while the layer is not set up, so nothing was drawn.
     */
    @WorkerThread
    fun glDrawLayer(requested: Requested, backdrop: GlFrameBufferTexture?): Boolean {
        // Setup runs first on every call. While it fails, onDrawLayer is skipped, so drawing never
        // runs on a layer that is not set up.
        val isSetUp = glSetupIfNeeded()
        if (isSetUp) {
            onDrawLayer(requested, backdrop)
        }
        return isSetUp
    }
}
