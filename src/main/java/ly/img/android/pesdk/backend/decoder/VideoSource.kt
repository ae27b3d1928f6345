/*
 * Describes a video Uri by the format of its first video track, read once through a MediaExtractor
 * and cached, and null when unreadable; two sources with the same Uri are equal.
 */
package ly.img.android.pesdk.backend.decoder

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.ImageSize

/**
 * A video file or stream, read with [MediaExtractor]. Equal when the Uri is equal.
 */
class VideoSource private constructor(val uri: Uri) {

    companion object {
        @JvmStatic
        fun create(uri: Uri) = VideoSource(uri)
    }

    /** Format of the first video track. */
    class FormatInfo(
        val mimeType: String,
        val width: Int,
        val height: Int,
        val rotation: Int,
        val frameRate: Double,
        val durationInNano: Long
    ) {
        fun getRotatedSize() = ImageSize(width, height, rotation)
    }

    /**
     * Computed on first access only, so a failed read stays null for this instance.
     */
    private val formatInfo: FormatInfo? by lazy {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(IMGLY.appContext, uri, null)
            (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }.firstNotNullOfOrNull { format ->
                val mime = format.getString(MediaFormat.KEY_MIME)
                // Tracks without a mime type or with a non-video one are skipped, and the first
                // video track wins; KEY_DURATION is in microseconds, so 2,000,000 becomes
                // 2,000,000,000 ns, and -1 marks a missing duration.
                if (mime?.startsWith("video/") != true) null else FormatInfo(
                    mimeType = mime,
                    width = format.getInteger(MediaFormat.KEY_WIDTH),
                    height = format.getInteger(MediaFormat.KEY_HEIGHT),
                    rotation = format.getInteger(MediaFormat.KEY_ROTATION, 0),
                    // 30 fps is assumed when the container gives no rate.
                    frameRate = format.getNumber(MediaFormat.KEY_FRAME_RATE, 30).toDouble(),
                    durationInNano = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) * 1000 else -1L
                )
            }
        } catch (e: Exception) {
            // Any exception, such as a missing width or height key, gives null.
            null
        } finally {
            extractor.release()
        }
    }

    /** Null when the source is no readable video. */
    fun fetchFormatInfo(): FormatInfo? = formatInfo

    /**
     * Matches hashCode on the Uri, so instances work as map or set keys.
     */
    override fun equals(other: Any?) = other is VideoSource && other.uri == uri

    override fun hashCode() = uri.hashCode()
}
