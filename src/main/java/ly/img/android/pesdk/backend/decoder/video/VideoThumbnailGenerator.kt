/*
 * Generates bitmap thumbnails of video frames on one background handler thread. Callers get the
 * shared instance from acquire and submit FrameRequest objects through requestThumbnail. Each
 * request is filed in a per-source TreeMap keyed by timestamp, and a wake-up message is posted.
 * The handler callback drains the first source's map, preferring timestamps at or after the
 * decoder's current position. A cached GlVideoCapture seeks a video texture, copies the frame into
 * a framebuffer texture and reads it back, and the result is stored on the request before its
 * callback runs unless it was canceled.
 */
package ly.img.android.pesdk.backend.decoder.video

import android.graphics.Bitmap
import android.opengl.GLES30
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import java.io.Closeable
import java.util.LinkedList
import java.util.TreeMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max
import ly.img.android.opengl.GlRawTextureData
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlVideoTexture
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.chunk.Releasable
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.ConditionalCache
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Instances come only from the companion's SingletonReference, whose release hook runs
 * internalRelease.
 */
class VideoThumbnailGenerator private constructor() : Releasable {
    companion object {
        private val singletonReference = SingletonReference<VideoThumbnailGenerator>(
                release = { internalRelease() },
                factory = { VideoThumbnailGenerator() }
        )

        fun acquire(): VideoThumbnailGenerator {
            singletonReference.acquire()
            return singletonReference.value as VideoThumbnailGenerator
        }
    }

    private val captureCacheLock = ReentrantLock()
    /**
     * Filled lazily by getCaptureInstance; releasing the cache releases the capture's GL context.
     */
    private var captureReference = ConditionalCache<GlVideoCapture> { it.releaseGlContext() }

    /**
     * Fair lock shared by callers of requestThumbnail and the handler thread; it guards the list
     * and every TreeMap inside it.
     */
    private val requestLock = ReentrantLock(true)
    /**
     * One map per video source, ordered by timestamp; emptied maps are removed, so each map's
     * first entry identifies its source.
     */
    private var requestsPerSource = LinkedList<TreeMap<Long, FrameRequest>>()
    /**
     * Runs on frameProcessorThread; the outer loop takes the first source, and the inner loop
     * serves that source until its map is empty.
     */
    private val processRequests: (Message) -> Boolean = processRequests@{
        while (true) {
            val requests = requestLock.withLock {
                requestsPerSource.firstOrNull()
            } ?: return@processRequests false

            loop@ while (true) {
                // Without a capture, processing stops and the requests stay queued until the next
                // triggerProcessing.
                val capture = this.getCaptureInstance() ?: return@processRequests false

                val requestEntry = requestLock.withLock {
                    // With the decoder at 2s and requests at 1s and 3s, 3s is picked; 1s is picked
                    // only when nothing lies at or after 2s.
                    requests.ceilingEntry(capture.presentationTimeInNano)
                            ?: requests.firstEntry()
                } ?: break@loop

                val request = requestEntry.value

                // Canceled requests are still dequeued but never decoded.
                val result = if (!request.canceled) {
                    capture.getThumbnail(request.videoSource, request.timeInNanoseconds, request.width, request.height)
                            ?: BitmapFactoryUtils.NOTHING_BITMAP
                } else {
                    BitmapFactoryUtils.NOTHING_BITMAP
                }

                // Storing the result, which also reaches any paired request, and dequeuing happen
                // under the lock so requestThumbnail sees a consistent map.
                requestLock.withLock {
                    request.result = result
                    // Remove the request, even if it was canceled.
                    requests.remove(request.timeInNanoseconds)
                    if (requests.isEmpty()) {
                        requestsPerSource.remove(requests)
                    }
                }

                // The callback runs outside the lock, so it may submit new requests.
                if (!request.canceled) {
                    request.triggerCallback()
                }
            }
        }

        return@processRequests false
    }

    /**
     * A single thread serializes every capture.
     */
    private var frameProcessorThread = HandlerThread("video decoder").apply { start() }
    private var frameProcessorHandler: Handler? = Handler(frameProcessorThread.looper, processRequests)

    private fun getCaptureInstance(): GlVideoCapture? {
        return captureCacheLock.withLock {
            captureReference.useOrCreate {
                // If the GL context yields null, getCaptureInstance returns null and the cache is
                // left empty.
                ThreadUtils.getGlRender().syncWithGlContext { GlVideoCapture() } ?: return null
            }
        }
    }

    private fun triggerProcessing() {
        val handler = frameProcessorHandler ?: return

        // One pending message is enough because the callback drains all queues before returning.
        if (!handler.hasMessages(0)) {
            handler.sendEmptyMessage(0)
        }
    }

    @JvmOverloads
    fun requestThumbnail(
            videoSource: VideoSource,
            timeInNanoseconds: Long,
            thumbnailWidth: Int = 512,
            thumbnailHeight: Int = thumbnailWidth,
            payload: Long = 0,
            callback: FrameRequest.() -> Unit
    ): Closeable {
        // Height defaults to the width, so the default is 512 by 512.
        val request = FrameRequest(videoSource, timeInNanoseconds, thumbnailWidth, thumbnailHeight, callback, payload = payload)

        requestThumbnail(request)

        // Closing the returned request cancels it.
        return request
    }

    fun requestThumbnail(request: FrameRequest) {
        requestLock.withLock {
            // Maps hold no source key, so a source is matched by its first queued request.
            var requests = requestsPerSource.find { it.firstEntry()?.value?.videoSource == request.videoSource }

            if (requests == null) {
                requests = TreeMap()
                requestsPerSource.add(requests)
            }

            // A request at an existing timestamp replaces the old one; with a different callback,
            // the old one is paired so it also gets the result and callback, while an identical
            // callback only clears the old request's cancel flag.
            val oldRequest = requests.put(request.timeInNanoseconds, request)

            if (oldRequest != null) {
                if (oldRequest.callback != request.callback) {
                    request.pairRequest = oldRequest
                } else {
                    oldRequest.canceled = false
                }

            }
        }

        triggerProcessing()
    }

    /**
     * Stops the thread if the instance is collected without release.
     */
    protected fun finalize() {
        internalRelease()
    }

    /**
     * Nulling the handler turns later triggerProcessing calls into no-ops.
     */
    internal fun internalRelease() {
        captureReference.release()
        frameProcessorHandler = null
        frameProcessorThread.quit()
    }

    override fun release() {
        singletonReference.destroy()
    }

    /**
     * Inner class so onRelease can take captureCacheLock and clear captureReference.
     */
    inner class GlVideoCapture : GlObject() {
        /**
         * Read and written under releaseLock, so texture calls are skipped once released.
         */
        var isNotReleased = true
        var releaseLock = ReentrantLock(true)
        var bufferCache = ConditionalCache<GlRawTextureData>()

        private var currentVideoSource: VideoSource? = null
        internal val videoTexture = GlVideoTexture().apply {
            setBehave(GLES30.GL_LINEAR)
        }
        internal val copyTexture = GlFrameBufferTexture().apply {
            setBehave(GLES30.GL_LINEAR)
        }

        /**
         * Decoder position used by the request picker.
         */
        val presentationTimeInNano get() = videoTexture.surfacePresentationTimeInNano

        fun ensureSource(source: VideoSource) {
            releaseLock.withLock {
                if (isNotReleased) {
                    currentVideoSource = source
                    videoTexture.setSource(source)
                }
            }
        }

        fun waitForNextFame(timeInNano: Long) {
            releaseLock.withLock {
                if (isNotReleased) {
                    videoTexture.waitForNextFame(timeInNano)
                }
            }
        }

        /**
         * The copy target is resized to the requested size on each call before the readback on the
         * GL context.
         */
        fun getBitmap(width: Int, height: Int): Bitmap? {
            return ThreadUtils.getGlRender().syncWithGlContext {
                copyTexture.changeSize(width, height)
                copyTexture.copyFrom(videoTexture)
                copyTexture.readBitmap()
            }
        }

        /**
         * If another caller switched the source during the capture, it retries recursively, and
         * any exception from the retry yields null.
         */
        fun getThumbnail(source: VideoSource, timeInNano: Long, width: Int, height: Int): Bitmap? {
            ensureSource(source)
            waitForNextFame(timeInNano)
            val bitmap = getBitmap(width, height)

            // The source was changed while capturing, so capture again.
            if (source != currentVideoSource) {
                return try {
                    getThumbnail(source, timeInNano, width, height)
                } catch (e: Exception) {
                    null
                }
            }

            return bitmap
        }

        /**
         * Clearing captureReference makes the next getCaptureInstance build a new capture.
         */
        override fun onRelease() {
            releaseLock.withLock {
                isNotReleased = false
                captureCacheLock.withLock {
                    captureReference.release()
                }
                videoTexture.releaseGlContext()
                copyTexture.releaseGlContext()
            }
        }
    }

    class FrameRequest(
            val videoSource: VideoSource,
            val timeInNanoseconds: Long,
            width: Int,
            height: Int,
            internal var callback: (FrameRequest.() -> Unit)?,
            internal var pairRequest: FrameRequest? = null,
            var payload: Long = 0
    ) : Closeable {
        /**
         * The setter forwards to the paired request, so a chain of replaced requests all receive
         * the bitmap.
         */
        var result: Bitmap = BitmapFactoryUtils.NOTHING_BITMAP
            set(value) {
                field = value
                pairRequest?.result = value
            }

        private val ownWidth = width
        private val ownHeight = height

        /**
         * With its own width 512 and a pair of width 256, the width is 512, or 256 once this
         * request is canceled.
         */
        val width: Int get() = pairRequest?.let { if (canceled) it.width else max(it.width, ownWidth) } ?: ownWidth
        val height: Int get() = pairRequest?.let { if (canceled) it.height else max(it.height, ownHeight) } ?: ownHeight

        var canceled = false
            get() = pairRequest?.let { it.canceled && field } ?: field

        /**
         * Equality uses only source and timestamp, the same key the maps use.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false


            other as FrameRequest

            if (videoSource != other.videoSource) return false
            if (timeInNanoseconds != other.timeInNanoseconds) return false

            return true
        }

        override fun hashCode(): Int {
            var result = videoSource.hashCode()
            result = 31 * result + timeInNanoseconds.hashCode()
            return result
        }

        override fun close() {
            canceled = true
        }

        /**
         * The pair's callback runs first, then this request's own callback, which is cleared after
         * running.
         */
        internal fun triggerCallback() {
            pairRequest?.triggerCallback()
            if (!canceled) {
                callback!!()
                callback = null
            }
        }
    }
}
