/*
 * Provides a callback of buffer info and a byte array that performs no action at all.
 */
package ly.img.android.pesdk.backend.decoder.audio

import ly.img.android.pesdk.backend.decoder.BufferInfo

internal object NativeAudioDecoderStreamingFormat : (BufferInfo, ByteArray) -> Unit {
    override fun invoke(info: BufferInfo, data: ByteArray) {
        /* EMPTY */
    }
}
