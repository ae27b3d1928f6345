package ly.img.android.pesdk.backend.decoder

/**
 * Metadata of one decoded chunk: where its bytes lie in the buffer, its time and its flags.
 */
class BufferInfo(
        var offset: Int = 0,
        var size: Int = 0,
        var presentationTimeInNano: Long = 0,
        var flags: Int = 0
)
