package ly.img.android.pesdk.backend.utils

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.reflect.KClass
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.media.MediaCodecListCompat
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.PointerValue

/**
 * A collection of useful tools for dealing with media
 */
object MediaUtils {
  /** A pseudo mime type to use when we want to automatically select a video codec */
  const val MIME_TYPE_ENCODER = "[MIME_TYPE_ENCODER]"

  /**
   * Utility for creating audio encoders
   */
  object Audio {

    /** audio type: Advanced Audio Codec */
    const val AUDIO_MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC

    /**
     * This defines the priority of changing states for formats.
     *
     * First rules get higher priority to degrade than later rules.
     * First listed tries are applied for one value and later as need them.
     */
    private val autoFormatRules = arrayOf<Pair<String, AutoFallbackRule>>(
      MediaFormat.KEY_MIME to AutoFallbackRule(String::class, AUDIO_MIME_TYPE),
      MediaFormat.KEY_SAMPLE_RATE to AutoFallbackRule(Int::class, 48000, 44100),
      MediaFormat.KEY_CHANNEL_COUNT to AutoFallbackRule(Int::class, 2, 1),
      // a null fallback leaves the key unset
      MediaFormat.KEY_CHANNEL_MASK to AutoFallbackRule(Int::class, null),
      MediaFormat.KEY_BIT_RATE to AutoFallbackRule(Int::class, 128_000)
    )

    /**
     * Creates a fully configured [MediaCodec] that register to [AUDIO_MIME_TYPE].
     *
     * The [MediaFormat] is generated in the following priority:
     * 1. Try to use given values
     * 2. If the above fails: try the combinations of fallback values of [autoFormatRules]
     *
     * @param bestAudioFormat the values used to configure the [MediaCodec]
     */
    fun configureMatchingEncoderFor(
      bestAudioFormat: MediaFormat,
    ): MediaCodec {
      // Each rule contributes its fallback count plus one extra slot for "use the given value", so
      // with the rules above this is 1*3*3*2*2 = 36 combinations to try.
      val tryMaxCombinations = autoFormatRules.fold(1) { acc, pair ->
        acc * (getTryCount(pair) + 1)
      }

      // every tryCount encodes one combination of given values and fallbacks
      for (tryCount in 0 until tryMaxCombinations) {
        var audioEncoder: MediaCodec? = null
        try {
          val encoderFormatToTry = MediaFormat()

          // Combination 0 takes every value from bestAudioFormat; later combinations swap in
          // fallbacks, the earliest rules changing fastest.
          for (keyId in autoFormatRules.indices) {
            val pair = autoFormatRules[keyId]
            val key = pair.first
            val format = pair.second

            // -1 means take the caller's value for this key; 0 and up index into the rule's
            // fallbacks.
            val tryIndex = getTryIndex(tryCount, key)

            when (format.type) {
              String::class -> {
                (if (tryIndex == -1) bestAudioFormat.getString(key)
                else format.fallbacks[tryIndex])?.let {
                  encoderFormatToTry.setString(key, it as String)
                }
              }
              Int::class -> {
                (if (tryIndex == -1) bestAudioFormat.getInteger(key)
                else format.fallbacks[tryIndex])?.let {
                  encoderFormatToTry.setInteger(key, it as Int)
                }
              }
              else -> {
                throw NotImplementedError("AutoFallbackRule type is not implemented.")
              }
            }
          }

          // overwrite output mime type by our needs
          encoderFormatToTry.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE)
          encoderFormatToTry.setInteger(
            MediaFormat.KEY_MAX_INPUT_SIZE,
            32 * 1024
          )
          // Any exception from creating or configuring lands in the catch below, which releases
          // the created encoder, and the next combination is tried.
          audioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE)
          audioEncoder.configure(encoderFormatToTry, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
          return audioEncoder
        } catch (ignored: Exception) {
          audioEncoder?.release()
        }
      }
      // Reached only after all combinations have thrown.
      throw IllegalStateException("AudioEncoder not supported")
    }

    private class AutoFallbackRule(val type: KClass<*>, vararg val fallbacks: Any?)

    private fun getTryCount(rule: Pair<String, AutoFallbackRule>): Int {
      return rule.second.fallbacks.size
    }

    /**
     * Reads tryCount as a mixed-radix number whose digit for each rule has base fallbacks.size +
     * 1. Example: tryCount 5 with sample rate second (place = 2, base 3) gives 5 / 2 = 2, 2 % 3 =
     * 2, so index 1 selects 44100.
     */
    private fun getTryIndex(tryCount: Int, key: String): Int {
      // The position of the key among the rules; an unknown key gives -1 and the lookup below
      // fails.
      val ruleIndex = autoFormatRules.indexOfFirst { it.first == key }

      var place = 1
      var tryIndex = tryCount

      for (i in 0 until ruleIndex) {
        place *= getTryCount(autoFormatRules[i]) + 1
      }

      val maxCount = getTryCount(autoFormatRules[ruleIndex]) + 1
      tryIndex /= place
      tryIndex %= maxCount

      return tryIndex - 1
    }
  }

  /**
   * Utility for finding codecs that can encode/decode video
   */
  object Video {
    /** Default video type: Advanced Video Codec (H.264, MPEG-4 Part 10) */
    private const val DEFAULT_MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC

    /**
     * A class that contains infos about a prepared video encoder
     *
     * @param codec the configured [MediaCodec]
     * @param format the [MediaFormat] was used to configure the [codec]
     * @param rotation of the video output in degrees.
     */
    class VideoEncoderInfo(
      val codec: MediaCodec,
      val format: MediaFormat,
      val rotation: Int = 0,
    ) {
      val width = format.getInteger(MediaFormat.KEY_WIDTH)
      val height = format.getInteger(MediaFormat.KEY_HEIGHT)
      /**
       * Used to compare the plain and transposed encoder configurations; larger means more pixels
       * kept.
       */
      val pixelCount = width * height
      val isRotated = rotation != 0
    }

    /**
     * Creates a fully configured [MediaCodec] and its corresponding [MediaFormat] for encoding
     * videos.
     *
     * We find the highest resolution supported meaning the biggest surface.
     *
     * @param width the preferred width (resolution) of the video output. The real resolution may
     * vary depending on the codecs needs. If [allowRotation] is true and the inverse rotation gives
     * better results, the encoder will be configured to the transposed width and height.
     * @param height the preferred height (resolution) of the video output. See [width]
     * @param bitRate the preferred bitrate of the video output
     * @param frameRate the preferred frame rate of the video output
     * @param iFrameIntervalInSeconds interval in seconds between I-Frames
     * @param mimeType the mime type of the encoded video output
     * @param allowRotation if the encoder is allowed to do a 90 degree rotation (if
     * the transposed surface is a better match to [width] and [height])
     */
    fun configureVideoEncoder(
      width: Int,
      height: Int,
      bitRate: Int,
      frameRate: Int,
      iFrameIntervalInSeconds: Int,
      mimeType: String = DEFAULT_MIME_TYPE,
      allowRotation: Boolean = false
    ): VideoEncoderInfo {
      val videoEncoderInfo = internalConfigureVideoEncoder(
        width = width,
        height = height,
        bitRate = bitRate,
        frameRate = frameRate,
        iFrameIntervalInSeconds = iFrameIntervalInSeconds,
        mimeType = mimeType,
        orientationHint = 0
      )

      return if (allowRotation) {
        // Check if transposed surface is bigger than unrotated
        val videoEncoderInfoRotated = internalConfigureVideoEncoder(
          width = height,
          height = width,
          bitRate = bitRate,
          frameRate = frameRate,
          iFrameIntervalInSeconds = iFrameIntervalInSeconds,
          mimeType = mimeType,
          orientationHint = 90
        )

        // On a tie the unrotated encoder wins. Both paths configure a codec, so the losing codec is
        // released.
        if (videoEncoderInfo.pixelCount >= videoEncoderInfoRotated.pixelCount) {
          videoEncoderInfoRotated.codec.release()
          videoEncoderInfo
        } else {
          videoEncoderInfo.codec.release()
          videoEncoderInfoRotated
        }
      } else {
        videoEncoderInfo
      }
    }


    private fun internalConfigureVideoEncoder(
      width: Int,
      height: Int,
      bitRate: Int,
      frameRate: Int,
      iFrameIntervalInSeconds: Int,
      mimeType: String,
      orientationHint: Int
    ): VideoEncoderInfo {
      val excludedCodecs = mutableListOf<String>()
      val codecNameReturn = PointerValue<String>(null)

      // Loops until a codec configures; each failure excludes the codec name that was tried, so
      // the search moves on to the next candidate.
      while (true) {
        var videoCodec: MediaCodec? = null
        try {
          var resolutionWidth = 0
          var resolutionHeight = 0
          var resolutionBitrate = 0

          videoCodec = createVideoEncoderCodec(
            mimeType = mimeType,
            requiredWidth = width,
            requiredHeight = height,
            excludedCodecs = excludedCodecs,
            codecNameReturn = codecNameReturn
          ) ?: throw RuntimeException("This device does not support video encoding, this is against the AOSP CTS requirements.")

          videoCodec.codecInfo
            .getCapabilitiesForType(mimeType)
            .videoCapabilities
            .apply {

              val maxWidth = supportedWidths.upper

              // Correctly round the width
              val roundedSize = if ((width % widthAlignment).toFloat() / widthAlignment < 0.5f) {
                width - width % widthAlignment // round down
              } else {
                width + (widthAlignment - width % widthAlignment) % widthAlignment // round up
              }

              // Caps the starting width at the codec's maximum width, so the scan starts at the
              // smaller of the two.
              val maxAlignedWidth = maxWidth.butMax(roundedSize)

              // worst case scenario
              resolutionWidth = width
              resolutionHeight = height
              val aspectRatio = width.toFloat() / height.toFloat()
              var minDiff = Float.MAX_VALUE
              // Scans every aligned width from widest to narrowest; a strict improvement is
              // required, so among equal aspect errors the widest width is kept.
              for (testWidth in maxAlignedWidth downTo supportedWidths.lower step widthAlignment) {
                // Height derived from the requested aspect ratio, e.g. width 1280 at 16:9 gives
                // 720.
                var baseHeight = (testWidth / aspectRatio).roundToInt()
                baseHeight = if ((baseHeight % heightAlignment).toFloat() / heightAlignment < 0.5f) {
                  baseHeight - baseHeight % heightAlignment
                } else {
                  baseHeight + (heightAlignment - baseHeight % heightAlignment) % heightAlignment
                }
                // Clamping to the heights the codec allows for this width may move the height away
                // from the ideal one, which the aspect error below accounts for.
                val testHeight = getSupportedHeightsFor(testWidth).clamp(baseHeight)
                val dif = abs(testWidth.toFloat() / testHeight - aspectRatio)

                if (minDiff > dif) {
                  minDiff = dif
                  resolutionWidth = testWidth
                  resolutionHeight = testHeight
                }
              }

              // An out-of-range requested bitrate is pulled into the codec's supported range.
              resolutionBitrate = bitrateRange.clamp(bitRate)
            }
          val format = MediaFormat.createVideoFormat(
            /* mime = */ mimeType,
            /* width = */ resolutionWidth,
            /* height = */ resolutionHeight
          ).apply {
            // Surface input: frames arrive through an input Surface instead of through byte
            // buffers.
            setInteger(
              MediaFormat.KEY_COLOR_FORMAT,
              MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            )
            setInteger(MediaFormat.KEY_BIT_RATE, resolutionBitrate)
            setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameIntervalInSeconds)
          }

          videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
          return VideoEncoderInfo(
            codec = videoCodec,
            format = format,
            rotation = orientationHint
          )
        } catch (e: Exception) {
          e.printStackTrace()
          videoCodec?.release()
        }
        // Without a recorded name nothing new can be excluded, so the loop simply retries; a name
        // that is already excluded means that no encoder is left to try.
        val failedCodecName = codecNameReturn.value ?: continue
        check(failedCodecName !in excludedCodecs) { "No video encoder could be configured." }
        excludedCodecs.add(failedCodecName)
      }
    }

    /**
     * Finds the name of the encoder that supports the required size, or otherwise the one
     * with the biggest surface for it
     */
    private fun findVideoEncoderCodec(
      mimeType: String,
      requiredWidth: Int,
      requiredHeight: Int,
      excludedCodecs: List<String>? = null,
    ): String? {
      var maxSpec = 0L
      var bestCodecName: String? = null

      // Returns at once on the first encoder that supports the exact size; otherwise keeps the
      // encoder whose scaled-down size has the most pixels.
      repeat(MediaCodecList.getCodecCount()) { i ->
        MediaCodecList.getCodecInfoAt(i).also { codecInfo ->
          if (codecInfo.isEncoder && (excludedCodecs == null || !excludedCodecs.contains(codecInfo.name))) {
            var resolutionWidth = 0
            var resolutionHeight = 0
            // If no listed type matches, width and height stay 0 and this codec can never become
            // the best one.
            codecInfo.supportedTypes.forEach { type ->
              if (type.equals(mimeType, ignoreCase = true)) {
                val capabilities = codecInfo.getCapabilitiesForType(mimeType).videoCapabilities

                // Check if the required resolution is in it and return it
                if (capabilities.isSizeSupported(requiredWidth, requiredHeight)) {
                  return codecInfo.name
                }

                resolutionWidth = requiredWidth
                resolutionHeight = requiredHeight

                // Check for the max size and maybe scale
                val codecMaxWidth = capabilities.supportedWidths.upper
                val codecMaxHeight = capabilities.supportedHeights.upper
                if (resolutionWidth > codecMaxWidth || resolutionHeight > codecMaxHeight) {
                  // Both ratios use integer division by the float maximum, floored at 1, so they
                  // yield floats like 3840 / 1920 = 2.0.
                  val dx = (resolutionWidth / codecMaxWidth.butMin(1f))
                  val dy = (resolutionHeight / codecMaxHeight.butMin(1f))

                  // scale by the largest scale factor, so both sides fit the codec's maximum
                  if (dx >= dy) {
                    val oldWidth = resolutionWidth.toDouble()
                    val newWidth = codecMaxWidth
                    resolutionHeight = ((resolutionHeight * newWidth) / oldWidth).roundToInt()
                    resolutionWidth = newWidth
                  } else {
                    val oldHeight = resolutionHeight.toDouble()
                    val newHeight = codecMaxHeight
                    resolutionWidth = ((resolutionWidth * newHeight) / oldHeight).roundToInt()
                    resolutionHeight = newHeight
                  }
                }
              }
            }

            // Get max Spec
            val newSpec = resolutionWidth * resolutionHeight

            // Only a strictly larger area replaces the current best, so the first codec wins ties.
            if (maxSpec < newSpec) {
              maxSpec = newSpec.toLong()
              bestCodecName = codecInfo.name
            }
          }
        }
      }
      return bestCodecName
    }

    fun findVideoDecoderCodec(
      mimeType: String,
      requiredWidth: Int,
      requiredHeight: Int,
      frameRate: Double,
      excludedCodecs: List<String>? = null,
    ): String? {
      var bestCodecName: String? = null

      for (i in 0 until MediaCodecListCompat.codecCount) {
        val codecInfo = MediaCodecListCompat.get(i)
        // Decoders are tried in list order; the first one that supports size and frame rate in
        // either orientation is returned at once.
        if (!codecInfo.isEncoder && (excludedCodecs == null || !excludedCodecs.contains(codecInfo.name))) {
          codecInfo.supportedTypes.forEach { type ->
            if (type.equals(mimeType, ignoreCase = true)) {
              val capabilities =
                codecInfo.getCapabilitiesForType(mimeType).videoCapabilities

              // Check if the resolution is in it and return it
              if (
                capabilities.areSizeAndRateSupported(requiredWidth, requiredHeight, frameRate) ||
                capabilities.areSizeAndRateSupported(requiredHeight, requiredWidth, frameRate)
              ) {
                return codecInfo.name
              }

              // Fallback: the first decoder whose width and height limits cover the size, even if
              // the exact combination or rate was not confirmed.
              if (bestCodecName == null
                && capabilities.supportedWidths.upper >= requiredWidth
                && capabilities.supportedHeights.upper >= requiredHeight
              ) {
                bestCodecName = codecInfo.name
              }
            }
          }
        }
      }
      return bestCodecName
    }

    fun createVideoDecoderCodec(
      videoFormat: VideoSource.FormatInfo,
      excludedCodecs: List<String>? = null
    ): MediaCodec {
      val videoCodecName = findVideoDecoderCodec(
        mimeType = videoFormat.mimeType,
        requiredWidth = videoFormat.width,
        requiredHeight = videoFormat.height,
        frameRate = videoFormat.frameRate,
        excludedCodecs = excludedCodecs
      )

      // With no matching named decoder, the platform picks a default decoder for the mime type.
      return if (videoCodecName == null) {
        MediaCodec.createDecoderByType(videoFormat.mimeType)
      } else {
        Log.i("VESDK", "Used codec is $videoCodecName")
        MediaCodec.createByCodecName(videoCodecName)
      }
    }

    private fun createVideoEncoderCodec(
      mimeType: String,
      requiredWidth: Int,
      requiredHeight: Int,
      excludedCodecs: List<String>? = null,
      codecNameReturn: PointerValue<String>? = null,
    ): MediaCodec? {
      val encoderCodecName: String? = findVideoEncoderCodec(
        mimeType,
        requiredWidth,
        requiredHeight,
        excludedCodecs = excludedCodecs
      )

      // A found codec name is reported through codecNameReturn before the codec is created, so the
      // caller can exclude it if configuring fails.
      return (encoderCodecName?.also { codecName ->
        codecNameReturn?.value = codecName
      }?.let {
        MediaCodec.createByCodecName(encoderCodecName)
      } ?: if (excludedCodecs?.contains(MIME_TYPE_ENCODER) == false) {
        codecNameReturn?.value = MIME_TYPE_ENCODER
        // The platform's default encoder for the requested type.
        MediaCodec.createEncoderByType(mimeType)
      } else null)
    }

  }
}
