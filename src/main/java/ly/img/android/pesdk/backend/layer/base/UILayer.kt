package ly.img.android.pesdk.backend.layer.base

import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * A layer that only draws on the Canvas of the preview view.
 */
abstract class UILayer(stateHandler: StateHandler) : LayerBase(stateHandler) {

    /**
     * Maps image coordinates to the screen; kept up to date with [EditorShowState].
     */
    protected val transformation: Transformation = Transformation.permanent().also { target ->
        showState.obtainWorldTransformation().also {
            // The obtained transformation is copied into the permanent field, then handed back to
            // its pool.
            target.set(it)
            it.recycle()
        }
    }

    init {
        // A UILayer always draws UI, so every subclass starts with willDrawUi set.
        willDrawUi = true
    }

    // Worker and main thread both send TRANSFORMATION: one at a time, so a transformation worked
    // out from an older state cannot overwrite the one from a newer state.
    @AnyThread
    @Synchronized
    @OnEvent("EditorShowState.TRANSFORMATION")
    fun onTransformationUpdated(showState: EditorShowState) {
        showState.obtainWorldTransformation().also {
            // The transformation is copied, then recycled; holding on to the obtained one after
            // recycle would share a pooled object.
            transformation.set(it)
            it.recycle()
        }
        // Posted, because this may run off the main thread.
        postInvalidateUi()
    }

    @MainThread
    override fun onMotionEvent(event: TransformedMotionEvent) {}

    /**
     * UI layers are selectable unless a subclass overrides this.
     */
    override fun isSelectable(): Boolean = true
}
