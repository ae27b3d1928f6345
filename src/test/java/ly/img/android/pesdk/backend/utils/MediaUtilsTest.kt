/*
 * Tests the video and audio codec helpers against codecs registered in Robolectric's media
 * shadows. Before each test three codecs are listed: an AVC encoder, an AAC encoder and an AVC
 * decoder, in an order the tests rely on. The video tests check decoder lookup and encoder sizing
 * and bit rate, one of them through a shadow that records released codecs. The audio test installs
 * fake AAC encoders that accept or reject a configuration, to check the fallback and the failure.
 */
package ly.img.android.pesdk.backend.utils

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.media.MediaCodecListCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class MediaUtilsTest {
    private val avc = MediaFormat.MIMETYPE_VIDEO_AVC
    private val aac = MediaFormat.MIMETYPE_AUDIO_AAC

    /**
     * For AVC the capabilities also declare surface input and High profile at level 5.1, which the
     * video encoder tests configure against; the audio codec gets only its format.
     */
    private fun addCodec(name: String, encoder: Boolean, format: MediaFormat) {
        val caps = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(encoder)
        if (format.getString(MediaFormat.KEY_MIME) == avc) {
            caps.setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
                .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                    profile = CodecProfileLevel.AVCProfileHigh
                    level = CodecProfileLevel.AVCLevel51
                }))
        }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(caps.build()).build()
        )
    }

    @Before
    fun registerCodecs() {
        // The video encoder comes first: Robolectric's MediaCodec.getCodecInfo() answers with the first listed codec.
        addCodec("test.avc.encoder", true, MediaFormat.createVideoFormat(avc, 1920, 1080).apply { setString("alignment", "16x16") })
        addCodec("test.aac.encoder", true, MediaFormat.createAudioFormat(aac, 48000, 2))
        // Listed third, so it sits at index 2 for MediaCodecListCompat.get.
        addCodec("test.avc.decoder", false, MediaFormat.createVideoFormat(avc, 1920, 1080))
    }

    @Test
    fun listsAndFindsVideoDecoders() {
        assertEquals(3, MediaCodecListCompat.codecCount)
        assertEquals("test.avc.decoder", MediaCodecListCompat.get(2).name)
        // The compat list returns the same info object on repeated reads of one index.
        assertSame(MediaCodecListCompat.get(2), MediaCodecListCompat.get(2))

        // A portrait 720×1280 request is still served by the 1920×1080 decoder.
        assertEquals("test.avc.decoder", MediaUtils.Video.findVideoDecoderCodec(avc, 720, 1280, 30.0))
        // The last argument names codecs to skip; excluding the only decoder leaves none.
        assertNull(MediaUtils.Video.findVideoDecoderCodec(avc, 1280, 720, 30.0, listOf("test.avc.decoder")))
        assertNull(MediaUtils.Video.findVideoDecoderCodec(MediaFormat.MIMETYPE_VIDEO_VP9, 1280, 720, 30.0))
        val codec = MediaUtils.Video.createVideoDecoderCodec(VideoSource.FormatInfo(avc, 1280, 720, 0, 30.0, 0))
        assertEquals("test.avc.decoder", codec.name)
    }

    @Test(timeout = 60_000)
    fun configuresVideoEncoderAlignedAndClamped() {
        // The requested 900 million bit rate is above what the encoder allows.
        val info = MediaUtils.Video.configureVideoEncoder(1000, 500, 900_000_000, 30, 1)
        assertEquals("test.avc.encoder", info.codec.name)
        // 1000 rounds up to 1008 (16-aligned); 992x496 is the widest aligned size with the exact 2:1 aspect.
        assertEquals(992 to 496, info.width to info.height)
        val maxBitrate = info.codec.codecInfo.getCapabilitiesForType(avc).videoCapabilities.bitrateRange.upper
        // The bit rate is capped at the upper end of the encoder's bitrate range.
        assertEquals(maxBitrate, info.format.getInteger(MediaFormat.KEY_BIT_RATE))
    }

    /**
     * Replaces MediaCodec's native release so that each release is recorded together with the real
     * codec it was called on.
     */
    @Implements(MediaCodec::class)
    class ReleaseRecordingShadowMediaCodec : ShadowMediaCodec() {
        @RealObject
        private lateinit var codec: MediaCodec

        @Implementation
        protected fun native_release() {
            released += codec
        }

        companion object {
            /**
             * Kept in the companion so the test can read it after the helper returns.
             */
            val released = mutableListOf<MediaCodec>()
        }
    }

    @Test(timeout = 60_000)
    @Config(shadows = [ReleaseRecordingShadowMediaCodec::class])
    fun rotationReleasesTheEncoderNotReturned() {
        val info = MediaUtils.Video.configureVideoEncoder(1000, 500, 900_000, 30, 1, allowRotation = true)
        // Both orientations are configured; only the returned codec may stay open.
        assertNotSame(info.codec, ReleaseRecordingShadowMediaCodec.released.single())
    }

    @Test
    fun audioEncoderFallsBackOrFails() {
        val configured = mutableListOf<MediaFormat>()
        // An AAC encoder that only accepts 44.1 kHz mono.
        ShadowMediaCodec.addEncoder(aac, ShadowMediaCodec.CodecConfig(1024, 1024, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) = Unit
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                // require throws IllegalArgumentException before the format is recorded, so only
                // an accepted configuration ends up in the list.
                require(format.getInteger(MediaFormat.KEY_SAMPLE_RATE) == 44100)
                require(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1)
                configured += format
            }
        }))
        // Given raw 48 kHz stereo input, the helper must fall back until the encoder accepts;
        // single() below shows exactly one configuration succeeded.
        MediaUtils.Audio.configureMatchingEncoderFor(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 48000, 2))
        val format = configured.single()
        assertEquals(aac, format.getString(MediaFormat.KEY_MIME))
        // The accepted AAC format carries a bit rate of 128 kbit/s.
        assertEquals(128_000, format.getInteger(MediaFormat.KEY_BIT_RATE))

        ShadowMediaCodec.addEncoder(aac, ShadowMediaCodec.CodecConfig(1024, 1024, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) = Unit
            // Rejects every configuration by throwing.
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) =
                throw IllegalArgumentException("unsupported")
        }))
        // When no configuration is accepted, the helper is expected to fail with
        // IllegalStateException rather than return.
        assertThrows(IllegalStateException::class.java) {
            MediaUtils.Audio.configureMatchingEncoderFor(MediaFormat.createAudioFormat(aac, 48000, 2))
        }
    }
}
