package ly.img.android.pesdk.backend.operator.preview

import androidx.annotation.WorkerThread
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable

/**
 * One step of a [GlOperator]: takes the texture of the previous step and returns its own output.
 */
abstract class GlOperation : GlObject(), StateHandlerBindable {

    /**
     * Must be set before use; reading it earlier throws UninitializedPropertyAccessException.
     */
    override lateinit var stateHandler: StateHandler

    protected var stageWidth = 0
        private set
    protected var stageHeight = 0
        private set

    private var callback: Callback? = null

    /**
     * Width and height stay 0 until set, and GlScreenOperation draws nothing at 0.
     */
    fun setSize(width: Int, height: Int) {
        stageWidth = width
        stageHeight = height
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /** Tells the owner that this operation has to render again. */
    fun flagAsDirty() {
        // Does nothing when no callback is set.
        callback?.onDirtyFlag(this)
    }

    /** Returns the output for [input]; null means nothing to pass on. */
    @WorkerThread
    abstract fun render(input: GlTexture?): GlTexture?

    override fun onRelease() {}

    interface Callback {
        fun onDirtyFlag(operation: GlOperation)
    }
}
