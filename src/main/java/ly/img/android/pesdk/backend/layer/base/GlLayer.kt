package ly.img.android.pesdk.backend.layer.base

import androidx.annotation.WorkerThread
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * A layer drawn by the compositor into the current frame buffer, on the GL thread.
 */
abstract class GlLayer(stateHandler: StateHandler) : GlLayerBase(stateHandler) {

    /**
     * Called on the GL thread, and only after glSetup has succeeded.
     */
    @WorkerThread
    abstract fun onDrawLayer(requested: Requested)

    /**
     * Sets the layer up on the first call (glSetup is retried until it succeeds), then draws it.
     * @return false while the layer is not set up, so nothing was drawn.
     */
    @WorkerThread
    fun glDrawLayer(requested: Requested): Boolean {
        // Setup runs first on every call. While it fails, nothing is drawn and the caller gets
        // false.
        val isSetUp = glSetupIfNeeded()
        if (isSetUp) {
            onDrawLayer(requested)
        }
        return isSetUp
    }
}
