// Stand-in for the GPU renderer (draws nothing).
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import androidx.annotation.ColorInt
import java.util.concurrent.atomic.AtomicInteger
import ly.img.android.opengl.GlRawTextureData
import ly.img.android.opengl.canvas.GlViewport
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.utils.ConditionalCache

/**
 * Frame buffer texture; keeps its size and recording state, read-backs are blank.
 */
class GlFrameBufferTexture @JvmOverloads constructor(width: Int = 0, height: Int = 0) : GlTexture() {
    /**
     * Taken from a counter here; the SDK's buffer gets its id from GL.
     */
    val frameBufferId: Int = nextId.incrementAndGet()
    val glViewport = GlViewport()
    var isRecording = false
        private set

    init {
        changeSize(width, height)
    }

    fun changeSize(width: Int, height: Int) {
        textureWidth = width
        textureHeight = height
    }

    fun changeSize(other: GlFrameBufferTexture) = changeSize(other.textureWidth, other.textureHeight)

    @JvmOverloads
    fun startRecord(clear: Boolean = false, @ColorInt clearColor: Int = 0) {
        isRecording = true
    }

    fun stopRecord() {
        isRecording = false
    }

    @JvmOverloads
    fun copyChunkOf(
        texture: GlTexture,
        chunk: MultiRect,
        sourceWidth: Int,
        sourceHeight: Int,
        flag: Boolean = false,
        @ColorInt backgroundColor: Int = 0
    ) {}

    /** Draws the texture into this buffer at its current size. */
    fun copyFrom(texture: GlTexture) {}

    /**
     * Only resizes; no pixels are copied, unlike the SDK, which draws the texture in.
     */
    fun copyFrom(texture: GlTexture, width: Int, height: Int) = changeSize(width, height)

    fun copyToBitmap(): Bitmap = Bitmap.createBitmap(
        textureWidth.coerceAtLeast(1), textureHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888
    )

    fun readBitmap(): Bitmap? = copyToBitmap()

    fun copyToRaw() = GlRawTextureData(textureWidth, textureHeight)

    fun copyToRawTextureData(cache: ConditionalCache<GlRawTextureData>): GlRawTextureData {
        var raw = cache.useOrCreate { copyToRaw() }
        if (raw.w != textureWidth || raw.h != textureHeight) {
            cache.release()
            raw = cache.useOrCreate { copyToRaw() }
        }
        raw.data.fill(0)
        return raw
    }

    companion object {
        private val nextId = AtomicInteger()
        private val tempTexture by lazy { GlFrameBufferTexture() }

        /** Returns one shared texture, resized. */
        @JvmStatic
        fun tempFrameBufferTexture(width: Int, height: Int) = tempTexture.also { it.changeSize(width, height) }

        @JvmStatic
        fun createAlphaBuffered() = GlFrameBufferTexture()
    }
}
