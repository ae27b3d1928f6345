package ly.img.android.pesdk.backend.model.state

import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.utils.ThreadUtils

open class LoadState : ImglyState() {

    @Suppress("unused")
    @ImglyEvents
    object Event {
        private const val CLASS = "LoadState"

        const val SOURCE_INFO = "$CLASS.SOURCE_INFO"

        /**
         * Sources has loaded and is now ready
         *
         * If the source is broken, then we emit this too.
         * You should check with [isSourceInfoReady] [isSourceBroken] for this.
         */
        const val IS_READY = "$CLASS.IS_READY"

        /**
         * Set if the source can not be loaded
         */
        const val SOURCE_IS_BROKEN = "$CLASS.SOURCE_IS_BROKEN"

        /**
         * Set when the source type is not supported by the SDK
         */
        const val SOURCE_IS_UNSUPPORTED = "$CLASS.SOURCE_IS_UNSUPPORTED"

        /**
         * Sent by [notifySourcePreloaded].
         */
        const val SOURCE_PRELOADED = "$CLASS.SOURCE_PRELOADED"
    }

    enum class SourceType {
        UNKNOWN,
        BROKEN,
        IMAGE,
        VIDEO,
        @Deprecated("Currently unsupported")
        MOTION_PHOTO
    }

    private val loadSettings: LoadSettings by stateHandlerResolve()

    private var isSourceInfoLoading: Boolean = false
    var sourceType = SourceType.UNKNOWN

    var imageSource: ImageSource? = null
        get() = if (product == IMGLYProduct.PESDK) field else null
        protected set

    var videoSource: VideoSource? = null
        get() = if (product == IMGLYProduct.VESDK) field else null

    /**
     * Call on background thread!
     */
    @WorkerThread
    fun getSourceSize(): ImageSize {
        // Only the source matching the product is non-null, so at most one branch applies; ZERO is
        // returned when neither yields a size.
        return (imageSource?.getSize()
            ?: videoSource?.fetchFormatInfo()?.getRotatedSize())
            ?: ImageSize.ZERO
    }

    @AnyThread
    @OnEvent("EditorShowState.IS_READY", "LoadSettings.SOURCE")
    protected open fun loadSourceInfo(editorShowState: EditorShowState) {
        // The flag keeps a second trigger from starting another load while one is still running;
        // it is cleared when the lookup ends.
        if (editorShowState.isReady && !isSourceInfoLoading) {
            isSourceInfoLoading = true
            // The runnable is named, so repeated triggers replace a pending load instead of
            // queueing several.
            ThreadUtils.ReplaceRunnable("ImageSourcePathLoad") {
                loadSourceInfo()
            }.invoke()
        }
    }

    /**
     * Loads the source info of the current source.
     */
    @WorkerThread
    open fun loadSourceInfo() {
        val sourceUri = loadSettings.source
        // Nothing of the last source stays.
        imageSource = null
        videoSource = null
        sourceType = SourceType.UNKNOWN
        // With no source there is nothing to probe; the type becomes BROKEN, but neither IS_READY
        // nor any broken event is sent on this path.
        if (sourceUri == null) {
            sourceType = SourceType.BROKEN
            isSourceInfoLoading = false
            return
        }


        ImageSource.create(sourceUri).also {
            if (it.isSupportedImage) {
                imageSource = it
                sourceType = SourceType.IMAGE
            }
        }

        // A video is probed only when the image check failed, so a source both could read is
        // treated as an image.
        if (imageSource == null) {
            VideoSource.create(sourceUri).also {
                if (it.fetchFormatInfo() != null) {
                    videoSource = it
                    sourceType = SourceType.VIDEO
                }
            }
        }

        isSourceInfoLoading = false

        // UNKNOWN must not remain once loading ends, because isSourceInfoReady treats UNKNOWN as
        // still loading.
        if (sourceType == SourceType.UNKNOWN) {
            sourceType = SourceType.BROKEN
        }
        // IS_READY goes out before the broken or unsupported events, so listeners of those can
        // already read the final type.
        dispatchEvent(Event.IS_READY)
        dispatchEvent(Event.SOURCE_INFO)
        notifyIfSourceIsBrokenOrUnsupported()
    }

    private fun notifyIfSourceIsBrokenOrUnsupported() {
        if (sourceType == SourceType.BROKEN) {
            dispatchEvent(Event.SOURCE_IS_BROKEN)
        }

        if (isSourceTypeUnsupported) {
            dispatchEvent(Event.SOURCE_IS_UNSUPPORTED)
        }
    }

    /**
     * Internal method that checks if a supported type was provided for the current product.
     *
     * It also returns `true` while the source info is not ready yet.
     * */
    @Suppress("MemberVisibilityCanBePrivate")
    val isSourceTypeUnsupported: Boolean
        get() =
            (product == IMGLYProduct.PESDK && this.sourceType != SourceType.IMAGE)
                || (product == IMGLYProduct.VESDK && this.sourceType != SourceType.VIDEO)

    /**
     * Called when the source is loaded and preloaded.
     */
    fun notifySourcePreloaded() {
        dispatchEvent(Event.SOURCE_PRELOADED)
    }

    /**
     * Returns true if the source info loading is finished, also if the source is broken.
     *
     * Related events:
     * - LoadState.Event.IS_READY
     */
    open fun isSourceInfoReady() = sourceType != SourceType.UNKNOWN

    /**
     * Returns true if source could not be loaded.
     */
    open fun isSourceBroken() = sourceType == SourceType.BROKEN
}
