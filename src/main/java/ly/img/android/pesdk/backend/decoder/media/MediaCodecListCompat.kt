package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build

/**
 * This class helps detecting and managing available [MediaCodec]'s
 *
 * @see [MediaCodecList]
 * @see [MediaCodecInfo]
 */
object MediaCodecListCompat {

    /**
     * From Lollipop on only regular codecs are listed; older releases can only list all codecs.
     */
    internal val mediaCodecList by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecList(MediaCodecList.REGULAR_CODECS)
        } else {
            @Suppress("DEPRECATION")
            MediaCodecList(MediaCodecList.ALL_CODECS)
        }
    }

    @Suppress("DEPRECATION")
    internal val mediaCodecCache by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Built once from the same list that codecCount measures, so indices stay in range.
            Array(codecCount) {
                mediaCodecList.codecInfos[it]
            }
        } else {
            Array(codecCount) {
                // Pre-Lollipop path uses the static lookup, indexed by the static codec count.
                MediaCodecList.getCodecInfoAt(it)
            }
        }
    }

    /**
     * Returns a [MediaCodecInfo] instance for the given index.
     * While the information is cached the instance is going to be the same.
     * Therefore you could hold a reference to it for later use.
     */
    fun get(index: Int): MediaCodecInfo =
            mediaCodecCache[index]

    /**
     * The number of MediaCodec available
     */
    @get:Suppress("DEPRECATION")
    val codecCount: Int by lazy {
        // Counted from the cached list so it matches the entries in mediaCodecCache.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaCodecList.codecInfos.size
        } else {
            MediaCodecList.getCodecCount()
        }
    }
}
