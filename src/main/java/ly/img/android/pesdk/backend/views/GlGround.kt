/*
 * Keeps the layers of the layer list attached to this view, draws their UI overlays on its canvas
 * and schedules renders of a three-step preview chain on the shared GL thread. State events drive
 * it: registration happens on construction and again on attach, layer changes re-sync
 * attachedLayers and the overlay snapshot, and source, stage and colour events queue a render.
 * Renders are merged through an atomic flag and dropped while paused. Detaching from the window
 * unregisters and detaches every attached layer.
 */
package ly.img.android.pesdk.backend.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxLayerCombineOperation
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperator
import ly.img.android.pesdk.backend.operator.rox.RoxScreenOperation
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * The editor's preview view. It keeps the layers of [LayerListSettings] attached, draws their UI
 * on its canvas and renders the preview chain on the GL thread.
 */
class GlGround(context: Context, attrs: AttributeSet?, val stateHandler: StateHandler) : View(context, attrs) {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : this(context, attrs, StateHandler.findInViewContext(context))

    constructor(context: Context, stateHandler: StateHandler) : this(context, null, stateHandler)

    private val layerListSettings: LayerListSettings by lazy { stateHandler.getStateModel(LayerListSettings::class.java) }
    private val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }

    /** Attached layers in list order; guarded by itself. */
    private val attachedLayers = ArrayList<LayerI>()

    /**
     * Replaced as a whole under the attachedLayers lock, so onDraw can iterate it without locking.
     */
    @Volatile
    private var uiOverlayDrawers: List<UIOverlayDrawer> = emptyList()

    private val previewOperator = RoxOperator(stateHandler).also {
        // The operations run in this order, ending with RoxScreenOperation, which draws onto the
        // stage.
        it.setOperations(RoxLoadOperation::class.java, RoxLayerCombineOperation::class.java, RoxScreenOperation::class.java)
        it.setCallback(object : RoxOperator.Callback {
            override fun onResultDirty() = previewForceRendering()
        })
    }

    @Volatile
    private var paused = false
    private val renderQueued = AtomicBoolean(false)
    /**
     * Stops a second registration, because both init and onAttachedToWindow call register.
     */
    private var registered = false

    init {
        register()
    }

    private fun register() {
        if (!registered) {
            registered = true
            stateHandler.registerSettingsEventListener(this)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        register()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Reset so that a later reattach registers again.
        registered = false
        stateHandler.unregisterSettingsEventListener(this)
        synchronized(attachedLayers) {
            attachedLayers.forEach { it.onDetached() }
            attachedLayers.clear()
            uiOverlayDrawers = emptyList()
        }
    }

    /** Queues one render of the preview chain on the GL thread; calls meanwhile merge into it. */
    @AnyThread
    fun previewForceRendering() {
        // The paused check here and again inside the task drops any render asked for between pause
        // and resume.
        if (!paused && renderQueued.compareAndSet(false, true)) {
            ThreadUtils.getGlRender().queueEvent {
                // The flag is cleared before rendering, so a request made during the render queues
                // another task and its change is not lost.
                renderQueued.set(false)
                if (!paused) previewOperator.render(true)
            }
        }
    }

    fun onPauseEvent2() {
        paused = true
    }

    /**
     * Requests made during the pause were dropped, so resuming queues a render.
     */
    fun onResumeEvent2() {
        paused = false
        previewForceRendering()
    }

    fun onSourceLoaded(loadState: LoadState) {
        previewForceRendering()
    }

    /**
     * invalidate only redraws the canvas overlays and does not queue a GL render.
     */
    @MainThread
    fun onPreviewRendered() {
        invalidate()
    }

    /**
     * A change of stage overlap needs a new GL render.
     */
    @MainThread
    fun updateStageOverlap() {
        previewForceRendering()
    }

    @MainThread
    fun onTransformationChanges(showState: EditorShowState) {
        invalidate()
    }

    /** The screen operation clears the stage with the colour. */
    internal fun onSetBackgroundColor(settings: LayerListSettings) {
        previewForceRendering()
    }

    /** Attaches the layers new in the list, detaches those no longer in it. */
    internal fun onAttachLayer() {
        val settings = layerListSettings
        // The read lock is held only while the list is copied and is released in finally even if
        // the copy throws.
        settings.acquireLayerReadLock()
        val layers = try {
            settings.layerSettingsList.map { it.layer }
        } finally {
            settings.releaseLayerReadLock()
        }
        synchronized(attachedLayers) {
            // Layers are compared by identity. Example: with [A, B] attached and [B, C] in the
            // list, A is detached, C is attached and sized, and B is left alone.
            attachedLayers.filter { layer -> layers.none { it === layer } }.forEach { it.onDetached() }
            layers.filter { layer -> attachedLayers.none { it === layer } }.forEach {
                it.onAttached()
                // A layer added after layout gets the current size here, since onSizeChanged only
                // reaches layers that are already attached.
                if (width > 0 && height > 0) it.onSizeChanged(width, height)
                // As IMAGE_RECT gives it to the layers already there.
                if (!showState.imageRect.isEmpty) it.setImageRect(showState.imageRect)
            }
            // Replacing the whole list keeps attachedLayers in list order.
            attachedLayers.clear()
            attachedLayers.addAll(layers)
            uiOverlayDrawers = layers.filterIsInstance<UIOverlayDrawer>()
        }
        // postInvalidate works from any thread, so this call is valid whichever thread runs
        // onAttachLayer.
        postInvalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        synchronized(attachedLayers) {
            attachedLayers.forEach { it.onSizeChanged(w, h) }
        }
        // Sends TRANSFORMATION, which renders the preview again.
        showState.setStageSize(w, h)
        // A preview with a stage is ready; IS_READY starts loading the source info.
        if (w > 0 && h > 0) showState.isReady = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The volatile snapshot is read once, so a list replaced during this draw shows on the
        // next frame.
        for (drawer in uiOverlayDrawers) {
            if (drawer.willDrawUi) drawer.onDrawUI(canvas)
        }
    }
}
