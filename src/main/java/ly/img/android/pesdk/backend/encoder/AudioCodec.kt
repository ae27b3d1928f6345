package ly.img.android.pesdk.backend.encoder

import android.media.MediaCodec
import android.media.MediaFormat
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.utils.MediaUtils

/**
 * A simple wrapper for a [MediaCodec] audio encoder.
 *
 * @see MediaCodec
 */
class AudioCodec
/**
 * Creates a new [MediaCodec] encoder matching the passed format.
 *
 * @param format The MediaFormat media source format, containing at least the MIME-type.
 */
(val format: MediaFormat) {

    // The encoder is created and configured when the object is constructed.
    val native: MediaCodec = MediaUtils.Audio.configureMatchingEncoderFor(format);

    /**
     * Creates a new [MediaCodec] encoder matching the format of the passed source.
     *
     * @param source The audio source whose format is used, or an empty format if it has none.
     */
    constructor(source: AudioSource) : this(source.fetchFormatInfo()?.native ?: MediaFormat())

    /**
     * @see MediaCodec.releaseOutputBuffer
     */
    fun releaseOutputBuffer(index: Int, render: Boolean) {
        // The index must come from dequeueOutputBuffer on this same codec.
        native.releaseOutputBuffer(index, render)
    }

    /**
     * @see MediaCodec.signalEndOfInputStream
     */
    fun signalEndOfInputStream() {
        native.signalEndOfInputStream()
    }

    /**
     * @see MediaCodec.dequeueOutputBuffer
     */
    fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
        return native.dequeueOutputBuffer(info, timeoutUs)
    }

    /**
     * @see MediaCodec.queueInputBuffer
     */
    @Throws(MediaCodec.CryptoException::class)
    fun queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        // The index must come from dequeueInputBuffer on this same codec.
        native.queueInputBuffer(index, offset, size, presentationTimeUs, flags)
    }

    /**
     * @see MediaCodec.dequeueInputBuffer
     */
    fun dequeueInputBuffer(timeoutUs: Long): Int {
        return native.dequeueInputBuffer(timeoutUs)
    }

    /**
     * @see MediaCodec.start
     */
    fun start() {
        native.start()
    }

    /**
     * @see MediaCodec.stop
     */
    fun stop() {
        native.stop()
    }

    /**
     * @see MediaCodec.release
     */
    fun release() {
        // After release this wrapper must not be used again.
        native.release()
    }

}
