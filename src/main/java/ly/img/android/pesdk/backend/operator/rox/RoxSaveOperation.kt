package ly.img.android.pesdk.backend.operator.rox

import androidx.annotation.Keep
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.saver.AbstractRoxSaver
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverJPEG
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverPNG
import ly.img.android.pesdk.utils.ThreadUtils
import java.util.concurrent.atomic.AtomicInteger

/**
 * Create and handle saving of an image or video.
 *
 * @see EditorSaveState
 *
 * @see AbstractRoxSaver
 */
@Keep
open class RoxSaveOperation : RoxGlOperation() {

    /**
     * This is needed to create and handle the different output states.
     */
    private val loadState: LoadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
    private val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
    private val saveState: EditorSaveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }
    private val saveSettings: SaveSettings by lazy { stateHandler.getStateModel(SaveSettings::class.java) }
    private val editorSaveState: EditorSaveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }

    override val estimatedMemoryConsumptionFactor = 0f

    override fun glSetup(): Boolean {
        return true
    }

    /**
     * The [screenShape] is needed to display the input texture in the display-thread/preview
     */
    private val screenShape: GlRect by SetupInit { GlRect() }

    /**
     * This is needed to draw a texture into the preview
     */
    private val drawToScreenProgram: GlProgramShapeDraw by SetupInit { GlProgramShapeDraw() }

    /**
     * If the gl context is lost while operation in progress
     * the saver must be informed once a new context is created
     */
    private var contextLost = false

    override fun onRebound() {
        super.onRebound()
    }

    /**
     * When context is released, it is marked as lost
     */
    override fun onRelease() {
        super.onRelease()
        // doOperation picks this flag up on its next call and informs the saver.
        contextLost = true
    }

    /**
     * This displays a [GlTexture] in the preview.
     * The texture will be fitted to the preview widget.
     * This is used to show the current render state during the export
     */
    protected fun showTextureInPreview(texture: GlTexture, destination: MultiRect? = null) {
        // With no preview display, nothing is drawn.
        if (showState.currentPreviewDisplay != null) {
            // When a destination is passed, screenShape keeps the viewport set by an earlier call.
            if (destination == null) {
                // All rects added to the pool are recycled together
                val pool = RecyclerMark.obtain()

                val regionRect: MultiRect = showState.obtainVisibleImageRegion().also { pool.add(it) }

                // Fits the visible region's aspect ratio centered on the stage. For example, a
                // 400x200 region on a 1000x1000 stage yields a 1000x500 rect centered vertically.
                val renderRect: MultiRect = MultiRect.generateCenteredRect(
                    regionRect.width, regionRect.height,
                    showState.stageWidth, showState.stageHeight
                ).also { pool.add(it) }

                // GL textures have their origin at the bottom-left, so the rect is flipped before
                // it becomes the viewport shape.
                renderRect.flipVertical()
                screenShape.setShapeInViewport(renderRect)
                pool.recycle()
            }

            screenShape.enable(drawToScreenProgram)
            drawToScreenProgram.setUniformImage(texture)
            screenShape.draw()
            screenShape.disable()
        }
    }

    /**
     * Creates the saver matching the source type and export format, if none exists yet
     */
    private fun initSaver() {
        if (saveState.currentSaver == null) {
            saveState.currentSaver = when {
                (loadState.sourceType == LoadState.SourceType.VIDEO) -> {
                    try {
                        // Loaded by name so this class compiles without a direct reference to the
                        // video saver. Any exception, including a missing class, falls back to a
                        // PNG sequence.
                        Class.forName("ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverVideo")
                            .getConstructor(RoxSaveOperation::class.java)
                            .newInstance(this) as AbstractRoxSaver
                    } catch (e: Exception) {
                        // Use PNG sequence saver in case the video saver class is not referenced
                        RoxSaverPNG(this)
                    }
                }
                else -> when (editorSaveState.determineExportFormat()) {
                    ExportFormat.IMAGE_JPEG -> {
                        RoxSaverJPEG(this)
                    }
                    ExportFormat.IMAGE_PNG -> {
                        RoxSaverPNG(this)
                    }
                    else -> {
                        // Only JPEG and PNG are handled for non-video sources; any other format
                        // stops the export here.
                        throw RuntimeException("Can not save unknown format")
                    }
                }
            }
        }
    }

    private var isStarted = false

    /**
     * Main save loop.
     */
    override fun doOperation(requested: Requested): GlTexture? {
        // Reset the flag before notifying, so the saver re-runs its GL setup only once per lost
        // context, even when no export is running.
        if (contextLost) {
            contextLost = false
            // Inform the saver about the lost context
            saveState.currentSaver?.onGlContextLost()
        }

        if (editorSaveState.isInExportMode) {
            // isStarted guards the one-time start of an export: the GL render is acquired and the
            // saver created only on the first chunk. It is cleared when the saver finishes, so the
            // next export starts fresh.
            if (!isStarted) {
                isStarted = true
                // Acquire and release are both skipped when headless, so the two calls stay
                // paired.
                if (!isHeadlessRendered) {
                    ThreadUtils.acquireGlRender()
                }
                initSaver()
            }

            // Only reached after initSaver() ran for this export, so a null here means the saver
            // was cleared from outside while the export was still running.
            val saver = saveState.currentSaver
                ?: throw RuntimeException("Export Saver lost")
            // Low priority needs all three: the editor is not in the foreground, at least one
            // low-priority acquire is held, and at least one background task is registered.
            saver.lowPriority = (
                !showState.isForeground && instancedForceLowPriority.get() > 0 && backgroundTaskCount.get() > 0
            )
            // Each call processes one chunk only; when the saver is not finished, flagAsDirty()
            // below schedules another doOperation, so the export advances one chunk per render
            // pass.
            val texture = saver.doAChunkOfWork()

            if (texture != null) showTextureInPreview(texture)

            // Order matters: the product is saved and the export is reported done before the saver
            // is cleared, so the finished saver stays in saveState until notifyExportDone() has
            // run.
            if (saver.isFinished) {
                saveSettings.product?.saveEdit()
                editorSaveState.notifyExportDone()

                if (isStarted) {
                    isStarted = false
                    if (!isHeadlessRendered) {
                        ThreadUtils.saveReleaseGlRender()
                    }
                }

                saveState.currentSaver = null
            } else {
                // For next chunk of work
                flagAsDirty()
            }

            // While exporting, the saver writes the result itself, so this operation passes no
            // texture on.
            return null
        } else {
            // Outside export mode this forwards the full stage area (0, 0, stageWidth,
            // stageHeight) of the source, not in preview mode.
            val request = Request.generateSourceRequest(requested).also {
                it.setIsPreviewMode(false)
                val rect = MultiRect.obtain(0, 0, showState.stageWidth, showState.stageHeight)
                it.setRegion(rect)
            }
            val texture = requestSourceAsTexture(request)
            request.recycle()
            return texture
        }
    }

    companion object {
        /**
         * These counters are shared by all instances. Every acquire must be matched by a release,
         * or low priority stays switched on.
         */
        private val instancedForceLowPriority = AtomicInteger(0)
        private val backgroundTaskCount = AtomicInteger(0)

        @JvmStatic
        fun acquireLowPriorityBackgroundEncoding() {
            instancedForceLowPriority.getAndIncrement()
        }

        @JvmStatic
        fun releaseLowPriorityBackgroundEncoding() {
            instancedForceLowPriority.getAndDecrement()
        }

        @JvmStatic
        fun acquireBackgroundEncoding() {
            backgroundTaskCount.getAndIncrement()
        }

        @JvmStatic
        fun releaseBackgroundEncoding() {
            backgroundTaskCount.getAndDecrement()
        }

        @JvmStatic
        fun backgroundEncodingIsRunning(): Boolean {
            return backgroundTaskCount.get() > 0
        }
    }

}
