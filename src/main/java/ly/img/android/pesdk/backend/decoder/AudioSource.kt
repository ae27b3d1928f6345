package ly.img.android.pesdk.backend.decoder

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.IOException
import ly.img.android.IMGLY

/**
 * An audio file or stream, read with [MediaExtractor].
 */
class AudioSource(val uri: Uri) {

    /** The format of the first audio track. */
    class FormatInfo(val native: MediaFormat)

    /** Returns the format of the first audio track, or null if there is none or it can't be read. */
    fun fetchFormatInfo(): FormatInfo? {
        /**
         * Released in finally, so the extractor is freed even when setDataSource or a track read
         * throws.
         */
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(IMGLY.appContext, uri, null)
            (0 until extractor.trackCount)
                    .map { extractor.getTrackFormat(it) }
                    .firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
                    ?.let { FormatInfo(it) }
        } catch (e: IOException) {
            // Only an IOException gives null; other exceptions pass to the caller. A track without
            // a MIME type never matches.
            null
        } finally {
            extractor.release()
        }
    }
}
