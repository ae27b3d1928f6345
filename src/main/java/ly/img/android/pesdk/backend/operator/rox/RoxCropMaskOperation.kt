/*
 * In preview mode, renders the source into an offscreen texture that is first cleared with
 * MASK_COLOR. The source is then drawn only inside a scissor set from the crop rect, so everything
 * outside the crop stays covered. Export requests, and the canvas mode checked below, get the
 * source texture back unchanged. The crop comes from TransformSettings in transformed-image
 * coordinates. A change of aspect or the start of an export marks the operation dirty so that it
 * renders again.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import androidx.annotation.AnyThread
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Masks the preview outside the crop rect with [MASK_COLOR]; exports pass the source through.
 */
class RoxCropMaskOperation : RoxGlOperation() {

    override val estimatedMemoryConsumptionFactor: Float = 1f

    private val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
    private val transformSettings: TransformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }

    private val maskTexture: GlFrameBufferTexture by SetupInit {
        GlFrameBufferTexture().apply { setBehave(GLES20.GL_LINEAR) }
    }
    private val shape: GlRect by SetupInit { GlRect() }
    private val drawProgram: GlProgramShapeDraw by SetupInit { GlProgramShapeDraw() }
    private val cropScissor: GlClearScissor by SetupInit { GlClearScissor() }

    @AnyThread
    @OnEvent("TransformSettings.ASPECT", "ProgressState.EXPORT_START")
    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    override fun doOperation(requested: Requested): GlTexture? {
        val source = sourceTextureAsRequested(requested)
        // Canvas mode 16 shows the image without crop, so there is nothing to mask.
        if (!requested.isPreviewMode || showState.hasCanvasMode(16)) return source

        // A pooled rect, recycled once drawing is done.
        val cropRect = transformSettings.getCropRect(MultiRect.obtain())
        // Resized on every render to the requested size, so the mask covers the same area as the
        // source.
        maskTexture.changeSize(requested.width, requested.height)
        // Cleared with the mask colour; the source is drawn only inside the crop scissor.
        maskTexture.startRecord(true, MASK_COLOR)
        // Restricts drawing to the part of the crop rect that lies within the requested region.
        cropScissor.set(cropRect, requested.region).enable()
        shape.setShape(requested.region, null, requested.region)
        shape.enable(drawProgram)
        drawProgram.setUniformImage(source)
        shape.draw()
        shape.disable()
        cropScissor.disable()
        maskTexture.stopRecord()
        cropRect.recycle()
        return maskTexture
    }

    private companion object {
        const val MASK_COLOR = 0x99000000.toInt()
    }
}
