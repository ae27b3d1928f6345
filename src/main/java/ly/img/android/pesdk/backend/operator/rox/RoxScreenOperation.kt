package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Color
import android.opengl.GLES20
import androidx.annotation.AnyThread
import kotlin.math.max
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Last operation of the preview chain: requests the visible image region at stage resolution and
 * draws it, fitted and centred, on the background colour of the preview surface.
 */
class RoxScreenOperation : RoxGlOperation() {

    /**
     * Zero because it returns the source texture and allocates none of its own.
     */
    override val estimatedMemoryConsumptionFactor: Float = 0f

    private val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
    private val layerListSettings: LayerListSettings by lazy { stateHandler.getStateModel(LayerListSettings::class.java) }

    private val screenShape: GlRect by SetupInit { GlRect() }
    private val drawProgram: GlProgramShapeDraw by SetupInit { GlProgramShapeDraw() }

    @AnyThread
    @OnEvent("EditorShowState.PREVIEW_DIRTY")
    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    override fun doOperation(requested: Requested): GlTexture? {
        val stageWidth = showState.stageWidth
        val stageHeight = showState.stageHeight
        val region = showState.obtainVisibleImageRegion()
        // Nothing is shown before the stage has a size and the image a visible area.
        if (stageWidth <= 0 || stageHeight <= 0 || region.width <= 0f || region.height <= 0f) {
            // The region is pooled, so it is recycled on the early exit too.
            region.recycle()
            return null
        }
        // The last operation gets an empty request, so it builds its own one for the stage.
        val request = Request.generateSourceRequest(requested).also {
            it.setIsPreviewMode(true)
            // The larger of both ratios, so the image still fits the stage: region 2000x1000 on a
            // 1000x800 stage gives max(2.0, 1.25) = 2.0.
            it.setSourceSampling(max(region.width / stageWidth, region.height / stageHeight))
            it.setRegion(region)
        }
        val texture = requestSourceAsTexture(request)
        // The request is not needed after the texture is fetched; the texture itself is drawn
        // below.
        request.recycle()

        // The region's aspect ratio fitted into the stage and centred, so the remaining stage
        // shows the background colour.
        val renderRect = MultiRect.generateCenteredRect(region.width, region.height, stageWidth, stageHeight)
        region.recycle()
        // GL has its origin at the bottom-left.
        renderRect.flipVertical()
        screenShape.setShapeInViewport(renderRect)
        renderRect.recycle()
        val background = layerListSettings.backgroundColor
        GLES20.glClearColor(
            Color.red(background) / 255f, Color.green(background) / 255f,
            Color.blue(background) / 255f, Color.alpha(background) / 255f
        )
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        screenShape.enable(drawProgram)
        drawProgram.setUniformImage(texture)
        screenShape.draw()
        screenShape.disable()
        // The source texture is passed on as this operation's result.
        return texture
    }
}
