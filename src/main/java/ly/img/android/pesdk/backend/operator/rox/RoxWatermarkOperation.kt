package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Operation for the user's watermark (not the licence watermark of WatermarkGlLayer). The
 * WatermarkSettings events mark it dirty; with no watermark model to read, the source passes through.
 */
class RoxWatermarkOperation : RoxGlOperation() {

    /**
     * Returns the source texture as it is requested.
     */
    override val estimatedMemoryConsumptionFactor: Float = 1f

    /**
     * All three event groups only mark the operation dirty, so the chain renders again.
     */
    @OnEvent("WatermarkSettings.ALIGNMENT", "WatermarkSettings.INSET", doInitCall = false)
    fun invalidatePosition() {
        flagAsDirty()
    }

    @OnEvent("WatermarkSettings.IMAGE", doInitCall = false)
    fun invalidateImageSource() {
        flagAsDirty()
    }

    @OnEvent("WatermarkSettings.SIZE", doInitCall = false)
    fun invalidateImageSize() {
        flagAsDirty()
    }

    /**
     * The source is passed through unchanged, at the requested size and region.
     */
    override fun doOperation(requested: Requested): GlTexture? = sourceTextureAsRequested(requested)
}
