package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Bitmap
import android.util.Log

import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import androidx.annotation.WorkerThread

import kotlin.math.max
import kotlin.reflect.KProperty

import ly.img.android.PESDK
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.RequestI
import ly.img.android.pesdk.backend.operator.rox.models.RequestResult
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.models.ResultI
import ly.img.android.pesdk.backend.operator.rox.models.SourceResultI

/**
 * Base class of all operations in the rox render chain.
 */
abstract class RoxOperation() : GlObject(), StateHandlerBindable {

    /**
     * The **uiDensity** is a multiplier for the default size of the UI. It represents the current
     * scale of all points and lines relative to the real pixels.
     *
     * You can use this scale to make
     *   * 9-patch images
     *   * boxes
     *   * rounded corners
     *   * render text
     *   * Lines
     *
     * - 1 means the assets are optimised for a 160dpi (mdpi) pixel density. So one point is a density independent pixel.
     * - 0.75 means the assets are optimised for a 120dpi (ldpi) pixel density.
     * - 1.5 means the assets are optimised for a 240dpi (hdpi) pixel density.
     * - 2 means the assets are optimised for a 320dpi (xhdpi) pixel density.
     * - 3 means the assets are optimised for a 480dpi (xxhdpi) pixel density.
     */
    protected val uiDensity: Float = PESDK.getAppResource().displayMetrics.density

    /**
     * The [StateHandler] which belong to the pipeline and which
     * contain the actual data. Could be used for every [StateHandlerBindable]
     *
     * @see StateHandler
     */
    override lateinit var stateHandler: StateHandler

    private val sourceTextureId: Int = -1

    /**
     * The Callback to notify about dirty flag events of this operation.
     *
     * @see .flagAsDirty
     */
    private var callback: Callback? = null

    /**
     * Reference to the previous Operation in the chain.
     */
    private var prevOperation: RoxOperation? = null

    /**
     * Reference to the previous Operation in the export chain.
     */
    private var prevExportOperation: RoxOperation? = null

    /**
     * Flag to indicate that this operation has to render again.
     *
     * @see .setup
     * @see .doOperation
     */
    private var dirty = true


    /**
     * A rough estimate on how much memory the operation requires for the complete size of the image.
     * A value of 2 means that the requirement is twice the size of the image.
     *
     * @return memory need in relation to the image size
     */
    protected abstract val estimatedMemoryConsumptionFactor: Float

    /**
     * Set this to false when your Operation can not cache correctly.
     *
     * @see .canCache
     */
    private var canCacheEnabled = true


    /**
     * Next operation in the preview chain. Setting it links this operation as its previous operation.
     */
    var nextOperation: RoxOperation? = null
        set(nextOperation) {
            // The back link is set so that requestSourceAnswer and isDirtyFor can walk the preview
            // chain backwards. The old next operation loses its link to this operation.
            field?.prevOperation = null
            field = nextOperation
            nextOperation?.prevOperation = this
        }

    /**
     * Result of the last render call that was cached, used by [.render]
     * when this operation is not dirty for the request, see [.isDirtyFor].
     *
     * If this operation needs to render, the result is stored into this property.
     *
     *
     * Please normally only use **cache** as read only.
     */
    protected var cache: RequestResult = RequestResult.obtain()

    /**
     * Request of the last cached render call.
     *
     * @see .render
     */
    protected var cachedRequest: Request = Request.obtain()

    /**
     * Flag whether this operation is rendered headless.
     */
    var isHeadlessRendered = false

    protected open fun requestSourceAnswer(requestI: RequestI): SourceResultI {

        val requested = requestI.asRequested()

        val previousOperation: RoxOperation? =
            if (requested.isPreviewMode) prevOperation else prevExportOperation

        // Preview requests go to the previous preview operation and export requests to the
        // previous export operation.
        val sourceResult: SourceResultI? = previousOperation?.render(requested)?.asSourceResult()

        return if (sourceResult == null) {
            Log.e(
                "Error",
                "Missing previous operation for \"" + this.javaClass.simpleName + "\", please specify a start operation e.g. a loader or a content generator"
            )
            // The fallback uses the preview chain even for export requests; if prevOperation is
            // also null, the !! throws a NullPointerException after the log entry.
            prevOperation!!.render(requested).asSourceResult()
        } else {
            sourceResult
        }


    }

    /**
     * Requests source content as texture from prev operation.
     *
     * @param requestI the Request that specified a size/etc
     * @return output texture that fulfill request.
     */
    @WorkerThread
    open fun requestSourceAsTexture(requestI: RequestI): GlTexture {
        val answer: SourceResultI = requestSourceAnswer(requestI)
        val glTexture = answer.asGlTexture()
        // The answer is recycled once the texture has been taken from it, so it must not be used
        // afterwards.
        answer.recycle()
        return glTexture
    }

    /**
     * Requests source content as texture from prev operation. In case of missing previous operation
     * or prev operation is not able to render input then it may return null.
     *
     * @param requestI the Request that specified a size/etc
     * @return output texture that fulfill request.
     */
    @WorkerThread
    open fun requestSourceAsTextureOrNull(requestI: RequestI): GlTexture? {
        val answer: SourceResultI = requestSourceAnswer(requestI)
        // A source of type None yields null instead of a texture.
        val glTexture: GlTexture? = if (answer.nativeType == SourceResultI.Type.None) {
            null
        } else {
            answer.asGlTexture()
        }
        answer.recycle()
        return glTexture
    }

    /**
     * Requests source content as texture from prev operation and returns it only if the result is complete.
     *
     * @param requestI the Request that specified a size/etc
     * @return output texture that fulfill request.
     */
    @WorkerThread
    open fun requestSourceAsTextureIfDone(requestI: RequestI): GlTexture? {
        val answer: SourceResultI = requestSourceAnswer(requestI)

        // An incomplete answer yields null, and the answer is still recycled.
        val glTexture: GlTexture? =
            if (answer.isComplete) answer.asGlTexture() else null

        answer.recycle()
        return glTexture
    }

    /**
     * It obtains a request from dependOn object and then get the prev source texture that fulfill
     * the dependOn request.
     *
     *
     * In case of missing previous operation null will be returned.
     *
     * @param dependOn to obtain the request
     * @return previous texture or null when not exists prev operation
     */
    protected fun sourceTextureAsRequestedOrNull(dependOn: Requested): GlTexture? {
        // The chain is checked before a request is made, so a missing previous operation yields
        // null instead of reaching the error path in requestSourceAnswer.
        return if (hasPrevOperation((!dependOn.isPreviewMode))) {
            val obtainSourceRequest: Request = Request.generateSourceRequest(dependOn)
            val sourceAsTexture: GlTexture? = requestSourceAsTextureOrNull(obtainSourceRequest)
            obtainSourceRequest.recycle()
            sourceAsTexture
        } else null

    }

    @WorkerThread
    fun sourceTextureAsRequested(dependOn: Requested): GlTexture {
        val obtainSourceRequest: Request = Request.generateSourceRequest(dependOn)
        val sourceAsTexture: GlTexture = requestSourceAsTexture(obtainSourceRequest)
        obtainSourceRequest.recycle()
        return sourceAsTexture
    }

    /**
     * It obtains a request from dependOn object and then get the prev source texture that
     * fulfill the dependOn request.
     *
     * @param dependOn  to obtain the request
     * @param block     to modify the request before it is sent
     * @return previous texture.
     */
    @WorkerThread
    fun requestSourceAsTexture(dependOn: Requested, block: (RequestI) -> Unit): GlTexture {
        val obtainSourceRequest: Request = Request.generateSourceRequest(dependOn)
        // The block may change the generated request before it is sent; the request is recycled
        // afterwards, so the block must not keep a reference to it.
        block(obtainSourceRequest)
        val sourceAsTexture: GlTexture = requestSourceAsTexture(obtainSourceRequest)
        obtainSourceRequest.recycle()
        return sourceAsTexture
    }

    /**
     * Callback to get notified about dirty flag events of a [RoxOperation].
     */
    interface Callback {
        /**
         * Callback that will called if the foreground or content of background
         * operations has change some thing.
         *
         * @param operation Reference to who sends the message.
         */
        fun onDirtyFlag(operation: RoxOperation)
    }

    var nextExportOperation: RoxOperation? = null
        set(nextExportOperation) {
            // This mirrors nextOperation for the export chain, whose links are kept separately
            // from the preview chain.
            field?.prevExportOperation = null
            field = nextExportOperation
            nextExportOperation?.prevExportOperation = this
        }


    @WorkerThread
    open fun requestSourceAsBitmap(requestI: RequestI): Bitmap {
        val answer: SourceResultI = requestSourceAnswer(requestI)
        val bitmap = answer.asBitmap()
        answer.recycle()
        return bitmap
    }

    /**
     * Renders this operation for the given request. Runs the setup blocks and [setup] first if needed
     * and reuses the cached result if this operation is not dirty for the request.
     *
     * @param requested the pipeline request parameter
     */
    protected open fun render(requested: Requested): ResultI {
        // Setup blocks are initialised before setup, so setup and doOperation can read SetupInit
        // values. After onRelease, needSetup is true again and both run once more on the next
        // render.
        if (needSetup) {
            needSetup = false
            setupBlocks.forEach {
                it.init()
            }
            setup()
        }

        val outputRequestResult = RequestResult.obtain()

        // Check if this operation is determined as dirty.
        if (isDirtyFor(requested)) {
            // Reset dirty flag
            this.isDirty = false

            // Call operations specific code
            doOperation(requested, outputRequestResult)
            // cache the result
            if (canCache) {
                // Only preview results are cached; an export render would otherwise replace the
                // preview cache with a result of a different size.
                if (requested.isPreviewMode) {
                    cache.set(outputRequestResult)
                    cachedRequest.set(requested)
                }

            }
        } else {
            // Nothing has changed, just use the cached result
            outputRequestResult.set(cache)
        }

        return outputRequestResult
    }

    protected open fun isDirtyFor(requested: Requested): Boolean {
        // Export requests and an empty cache always count as dirty, because only preview results
        // are ever stored in the cache.
        if (canCache && !dirty && requested.isPreviewMode && !cache.isEmpty()) {
            // A cached result is reused only if the request equals the cached one and no previous
            // operation in the preview chain is dirty for it; the check recurses to the start of
            // the chain, so a change anywhere upstream re-renders every later operation.
            if (cachedRequest == requested && !(prevOperation?.isDirtyFor(requested) ?: false)) {
                return false
            }
        }

        return true
    }


    fun render(isPreview: Boolean) {
        // When another operation follows, rendering is handed to the end of the matching chain,
        // which then pulls its sources back through the chain. Only the last operation renders
        // with its own request.
        val lastOp = if (isPreview) nextOperation else nextExportOperation
        if (lastOp != null) {
            if (isPreview) {
                last().render(true)
            } else {
                lastAtExport().render(false)
            }
        } else {
            val request: Request = Request.obtain()
            request.setIsPreviewMode(isPreview)
            // Both the result and the request come from a pool and are returned to it here,
            // because this caller does not use the result.
            render(request).recycle()
            request.recycle()
        }
    }


    /**
     * The setup method is a override method for Operations to setup themselves.
     * It is called before the first call of [doOperation] and again after [onRelease].
     *
     *
     * Is also used for allocating resources.
     *
     * @see .doOperation
     * @see .onRelease
     */
    protected abstract fun setup()

    /**
     * A method that must implemented to render operation specific result.
     *
     * @param requested the operation execution request
     * @param result    the result object for the operative execution results
     * @see .setup
     */
    protected abstract fun doOperation(
        requested: Requested,
        result: ResultI
    )


    /**
     * If something has changes within this Operation and the change has consequences for all next Operations,
     * you are able to give this information to the sub classes by setting the dirty flag true.
     *
     * * Always use [.flagAsDirty] within setters and notify the user if the setter changed.
     */
    @AnyThread
    open fun flagAsDirty() {
        dirty = true
        // The callback is told after the flag is set, so a render it starts already sees this
        // operation as dirty.
        callback?.onDirtyFlag(this)
    }

    /**
     * (Internal) release method is called from the pipeline.
     * Use this method to release all undisposable resources of this instance.
     *
     * NOTE: Do not forget to call the super method
     */
    @CallSuper
    override fun onRelease() {
        // Setup runs again on the next render, and the cache counts as stale until then.
        needSetup = true
        dirty = true
    }

    open fun onOperatorReleased() {}

    /**
     * Set the initial dirty state to this operation.
     * Initial value of dirty state is true.
     *
     * @return The current dirty state of this operation
     */
    protected var isDirty: Boolean
        get() = dirty
        set(dirty) {
            this.dirty = dirty
        }

    /**
     * Set the [Callback] to execute flag as dirty events
     *
     * @param callback the [Callback]
     */
    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    fun last(): RoxOperation {
        var last: RoxOperation = this
        // Run thought the chain of Operations to find the end of the chain
        while (last.nextOperation != null) {
            last = last.nextOperation!!
        }

        return last
    }

    fun lastAtExport(): RoxOperation {
        var last: RoxOperation = this
        // Run thought the chain of Operations to find the end of the chain
        while (last.nextExportOperation != null) {
            last = last.nextExportOperation!!
        }

        return last
    }


    /**
     * Returns the max estimated memory consumption factor of this operation
     * and all previous operations in the chain.
     *
     * @return the max memory consumption factor
     * @see .getEstimatedMemoryConsumptionFactor
     */
    protected val necessaryMemory: Float
        get() {
            // Only the preview chain is walked. For example, with factors 1.5, 2 and 1 the result
            // is 2, not their sum.
            var operation: RoxOperation? = this
            var maxMemoryStateAllocationNeed: Float = 0f
            // Step throw all chains
            while (operation != null) {
                maxMemoryStateAllocationNeed = max(
                    maxMemoryStateAllocationNeed,
                    operation.estimatedMemoryConsumptionFactor
                )


                operation = operation.prevOperation
            }

            return maxMemoryStateAllocationNeed
        }

    protected var canCache: Boolean
        get() = canCacheEnabled && prevOperation?.canCache ?: true
        set(canCache) {
            this.canCacheEnabled = canCache
        }

    private val setupBlocks: MutableList<SetupInit<*>> =
        mutableListOf<SetupInit<*>>()

    /**
     * Objects with this type will be used as an uninitialized value.
     * Initializer blocks cannot return the value of type Unit.
     */
    object UNINITIALIZED_VALUE


    /**
     * This type represents a value which is initialized before [setup] is called.
     * The initialization of this value can not access anything from the rox graph.
     */
    protected inner class SetupInit<T : Any>(initializer: () -> T) {

        internal var initializer: () -> T = initializer

        /**
         * The marker stands for "not yet initialised", since null could be a real value. Reading
         * value before init() fails the cast with a ClassCastException.
         */
        private var _value: Any? = UNINITIALIZED_VALUE

        /**
         * Returns the value of the property for the given object.
         * @param property the metadata for the property.
         */
        @Suppress("UNCHECKED_CAST")
        inline operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

        /**
         * Returns an effective value of the property for the given object.
         */
        val value: T
            get() {
                @Suppress("UNCHECKED_CAST")
                return _value as T
            }

        override fun toString(): String = value.toString()


        init {
            // Each instance registers itself on creation, so all SetupInit delegates declared in a
            // subclass are run by render before setup.
            setupBlocks.add(this)
        }

        fun init() {
            // The initializer runs again on every setup, so values are rebuilt after onRelease.
            _value = initializer()
        }
    }

    /**
     * Check if the prev operation is not null
     *
     * @param isExport true to check the export chain
     * @return true if the prev operation of this operation is not null
     */
    protected fun hasPrevOperation(isExport: Boolean): Boolean {
        // isExport picks which chain is checked; the other chain is ignored.
        return !isExport && prevOperation != null || isExport && prevExportOperation != null
    }

    protected var needSetup: Boolean = true
        private set


    override fun toString(): String {
        return "RoxOperation{id=" + this.javaClass.name + '}'
    }
}
