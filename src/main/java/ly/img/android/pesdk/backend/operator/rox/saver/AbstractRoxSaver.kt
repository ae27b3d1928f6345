package ly.img.android.pesdk.backend.operator.rox.saver

import android.os.SystemClock
import kotlin.reflect.KProperty
import ly.img.android.opengl.egl.GLThread
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.backend.operator.rox.models.Request

/**
 * Base class for savers driven by [ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation].
 * The export is rendered in chunks, each call of [doAChunkOfWork] processes a part of it.
 */
abstract class AbstractRoxSaver(private var saveOperation: RoxSaveOperation) : StateHandlerBindable {
    protected enum class ProcessResult {
        /**
         * If the saver has to render things into a frame buffer that needs to be initialized it can return INIT_PHASE
         * to continue the initialization.
         */
        INIT_PHASE,
        /**
         * If the saver processed some data it should return PROCESSING
         */
        PROCESSING,
        /**
         * If the saver has reached the end of the rendering process it should return DONE
         */
        DONE
    }

    companion object {
        private const val TARGET_PREVIEW_FPS = 10
    }

    override var stateHandler = saveOperation.stateHandler

    var lowPriority = false

    private var previewTexture: GlTexture? = null

    // Whether the export has finished
    @Volatile
    var isFinished = false
        private set

    var isStarted = false
        private set

    private var iterationStep = 0
    private var glContextInitialized = false

    abstract fun startExport()
    abstract fun startChunkBench()
    protected abstract fun processChunk(iterationStep: Int): ProcessResult
    abstract fun interruptChunkBench()
    abstract fun finishingExport()

    fun updatePreviewTexture(glTexture: GlTexture) {
        previewTexture = glTexture
    }

    fun requestTile(area: MultiRect, sampling: Float = 1f): GlTexture? {
        // The mark is recycled right after the request, whatever the request returns.
        return RecyclerMark.obtain().let { mark ->
            saveOperation.requestSourceAsTextureIfDone(Request.obtainIn(mark).apply {
                setRegion(area)
                setIsPreviewMode(false)
                setSourceSampling(sampling)
            }).also {
                mark.recycle()
            }
        }
    }

    open fun onGlContextCreated() { }

    fun onGlContextLost() { glContextInitialized = false }

    fun doAChunkOfWork(): GlTexture? {
        if (!isStarted) {
            lowPriority = (Thread.currentThread() as? GLThread)?.lowPriority ?: false
            iterationStep = 0
            isStarted = true
            // Setup blocks are initialized here on first start, so a later pass with
            // glContextInitialized false only re-runs the GL-bound ones.
            glContextInitialized = true

            setupBlocks.forEach {
                it.init()
            }

            onGlContextCreated()
            startExport()
        } else if (!glContextInitialized) {
            glContextInitialized = true
            setupBlocks.forEach {
                if (it.glContextBound) {
                    it.init()
                }
            }
            onGlContextCreated()
        }

        startChunkBench()

        // On low priority threads keep processing chunks until the time of one preview frame is used up
        val chunkInterruptEnd = SystemClock.uptimeMillis() + (1000 / TARGET_PREVIEW_FPS)
        // Runs at least one chunk. Only low priority threads loop, stopping when finished or after
        // 1000 / 10 = 100 ms since the deadline was taken.
        do {
            when (processChunk(iterationStep)) {
                // INIT_PHASE leaves iterationStep unchanged, so the next processChunk call gets
                // the same step.
                ProcessResult.INIT_PHASE -> isFinished = false
                ProcessResult.DONE -> isFinished = true
                ProcessResult.PROCESSING -> iterationStep++
            }

        } while (!isFinished && lowPriority && chunkInterruptEnd >= SystemClock.uptimeMillis())

        interruptChunkBench()

        if (isFinished) {
            finishingExport()
        }

        // The texture is handed out once per chunk. It is cleared so the next call returns null
        // unless updatePreviewTexture ran again.
        return previewTexture.also {
            previewTexture = null
        }
    }

    object UNINITIALIZED_VALUE

    protected inner class SetupInit<T : Any>(
        var glContextBound: Boolean = false,
        internal var initializer: () -> T
    ) {
        /**
         * Holds the UNINITIALIZED_VALUE marker until init() runs. Reading value before then fails
         * the cast.
         */
        private var _value: Any? = UNINITIALIZED_VALUE
        val value: T
            get() {
                @Suppress("UNCHECKED_CAST")
                return _value as T
            }

        init {
            // Registers itself on construction, so every instance created before the first chunk
            // is initialized there.
            setupBlocks.add(this)
        }

        override fun toString(): String = value.toString()

        fun init() {
            _value = initializer()
        }

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value
    }

    private val setupBlocks = mutableListOf<SetupInit<*>>()
}
