// Stand-in for the GPU renderer (draws nothing).
package ly.img.android.opengl.textures

import ly.img.android.pesdk.backend.decoder.VideoSource

/**
 * Video frame texture; takes its size and rotation from the source's format info.
 */
class GlVideoTexture : GlTexture() {
    var width = 0
        private set
    var height = 0
        private set
    var rotation = 0
        private set
    @Volatile
    var surfacePresentationTimeInNano = 0L
        private set
    private var source: VideoSource? = null

    fun setSource(source: VideoSource) {
        if (source == this.source) return
        this.source = source
        val info = source.fetchFormatInfo()
        width = info?.width ?: 0
        height = info?.height ?: 0
        rotation = info?.rotation ?: 0
        textureWidth = width
        textureHeight = height
    }

    /** Returns at once, as if the frame at the given time were decoded. */
    fun waitForNextFame(timeInNano: Long) {
        surfacePresentationTimeInNano = timeInNano
    }
}
