/*
 * Produces the final edited frame for one requested region: it draws the matching source-image
 * chunk into one of two framebuffers, then blends every layer and an optional watermark on top.
 * doOperation maps the region back through the inverse image transformation, fetches only that
 * source chunk, and draws an optional transparency pattern and the image, scissored to the crop in
 * preview. It then draws the layers under the list's read lock with premultiplied-alpha blending.
 * Backdrop layers swap the active buffer through getAndSwapBackdrop, so currentBufferIndex is
 * shared state that decides which buffer is returned. A layer that is not ready or throws marks
 * the result incomplete.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import androidx.annotation.AnyThread
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.layer.WatermarkGlLayer
import ly.img.android.pesdk.backend.layer.base.GlBackdropLayer
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * An Operation that combines the Image and the LayerList so that a final Image with all the
 * Edits is displayed.
 */
class RoxLayerCombineOperation : RoxGlOperation() {

    override val estimatedMemoryConsumptionFactor: Float = 1f


    private val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
    private val listSettings: LayerListSettings by lazy { stateHandler.getStateModel(LayerListSettings::class.java) }
    private val transformSettings: TransformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }


    private val hasWatermark: Boolean by SetupInit { listSettings.product.hasWatermark() }
    private val watermarkLayer: WatermarkGlLayer by SetupInit { WatermarkGlLayer(stateHandler) }

    private var currentBufferIndex = 0
    /**
     * Two buffers used alternately: one holds the composite so far while the other receives
     * further drawing, so a backdrop layer can read what lies beneath it.
     */
    private val bufferTexture: List<GlFrameBufferTexture> by SetupInit {
        List(2) {
            GlFrameBufferTexture().apply { setBehave(GLES20.GL_NEAREST, GLES20.GL_CLAMP_TO_EDGE) }
        }
    }

    private val shapeDrawProgram: GlProgramShapeDraw by SetupInit { GlProgramShapeDraw() }
    private val glScissor: GlClearScissor by SetupInit { GlClearScissor() }
    private val imageShape: GlRect by SetupInit { GlRect() }
    private val stageShape: GlRect by SetupInit { GlRect() }

    private val transparentIdentityTexture: GlImageTexture by SetupInit { GlImageTexture() }

    init {
        canCache = false
    }

    @AnyThread
    @OnEvent(
            "EditorShowState.CANVAS_MODE",
            "HistoryState.HISTORY_CREATED",
            "LayerListSettings.LAYER_LIST",
            "LayerListSettings.PREVIEW_DIRTY",
            "TransformSettings.TRANSFORMATION"
    )
    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    /**
     * Only backdrop layers that ask for it trigger a swap; otherwise they get null and drawing
     * stays in the current buffer.
     */
    private fun getBackdrop(layer: GlBackdropLayer) = if (layer.needBackdrop()) getAndSwapBackdrop() else null
    /**
     * Stops recording into the current buffer and advances the index modulo the buffer count (0→1,
     * 1→0). It then sizes the other buffer like the finished one, starts recording into it and
     * returns the finished buffer as the backdrop.
     */
    private fun getAndSwapBackdrop(): GlFrameBufferTexture {
        val lastBuffer = bufferTexture[currentBufferIndex]
        currentBufferIndex = (currentBufferIndex + 1) % bufferTexture.size
        val nextBuffer = bufferTexture[currentBufferIndex]
        lastBuffer.stopRecord()
        nextBuffer.changeSize(lastBuffer)
        nextBuffer.startRecord()
        return lastBuffer
    }

    override fun doOperation(requested: Requested): GlTexture? {
        val isPreview = requested.isPreviewMode
        // Cropping applies only in preview, and only when canvas mode 16 is not set; outside
        // preview the full image rect is used.
        val isCropEnabled = isPreview && !showState.hasCanvasMode(16)
        val transformation = transformSettings.obtainImageTransformation()
        val isStaticLayerDisable = isPreview && showState.hasCanvasMode(32)
        val drawTransparencyPattern = isPreview && showState.outputWithTransparency()
        // The pool owns the temporary rects and the inverted transformation until pool.recycle
        // below, so none of them may be used after that call.
        val pool: RecyclerMark = RecyclerMark.obtain()
        val invertedTransformation = transformation.obtainInvertedIn(pool)

        val cropRect: MultiRect
        // With crop, the crop rect is mapped into source-image space through the inverse
        // transform; without it, the whole image rect serves as the limit.
        val rotationExtendedCropRect: MultiRect = if (isCropEnabled) {
            cropRect = transformSettings.getCropRect(MultiRect.obtainIn(pool))
            MultiRect.obtainIn(pool, cropRect)
                    .mapRectWith(invertedTransformation)
        } else {
            cropRect = showState.imageRectF
            showState.imageRectF
        }

        // The requested region is mapped into source space, clipped to the crop extent and rounded
        // out to whole pixels, so only the needed part of the source is requested.
        val imageChunkRect = MultiRect.obtainIn(pool, requested.region).also {
            it.mapRectWith(invertedTransformation)
            it.intersect(rotationExtendedCropRect)
            it.roundOut()
        }
        val texture = Request.generateSourceRequest(requested).let {
            it.setRegion(imageChunkRect)
            val sourceTexture = requestSourceAsTexture(it)
            it.recycle()
            sourceTexture
        }
        if (isCropEnabled) {
            // The scissor is set from the crop rect relative to the requested region, and enabled
            // only around the draws that must be clipped.
            glScissor.set(cropRect, requested.region)
        }

        // The current index persists between calls, so the output may start in either buffer.
        val outBuffer = bufferTexture[currentBufferIndex]
        outBuffer.changeSize(requested.width, requested.height)
        // Opens the output buffer for recording, with the argument set to true, before the
        // transparency pattern and the image are drawn into it.
        outBuffer.startRecord(true)

        if (drawTransparencyPattern) {
            if (isCropEnabled) {
                glScissor.enable()
            }
            stageShape.enable(shapeDrawProgram)
            shapeDrawProgram.setUniformImage(transparentIdentityTexture)
            stageShape.draw()
            stageShape.disable()
            if (isCropEnabled) {
                glScissor.disable()
            }
        }

        if (isCropEnabled) {
            glScissor.enable()
        }
        imageShape.setShape(imageChunkRect, transformation, requested.region)
        imageShape.enable(shapeDrawProgram)
        shapeDrawProgram.setUniformImage(texture)
        imageShape.draw()
        imageShape.disable()

        if (isCropEnabled) {
            glScissor.disable()
        }

        pool.recycle()



        // GL_ONE with ONE_MINUS_SRC_ALPHA composites premultiplied colour over what is below; a
        // layer pixel with alpha 0.25 keeps 75% of the underlying colour and adds its own.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        var initialDrawDone = true
        val settings = listSettings
        settings.acquireLayerReadLock()
        try {
            val layerSettingsList = settings.layerSettingsList
            try {
                val layerRequest = Request.generateSourceRequest(requested)
                layerRequest.setTransformation(transformation)

                for (i in layerSettingsList.indices) {
                    // After the first layer returns false, the remaining layers are not drawn, but
                    // the flag stays false for the whole loop.
                    initialDrawDone = if (initialDrawDone) {
                        renderLayer(layerSettingsList[i].layer, layerRequest, isStaticLayerDisable)
                    } else false

                    // Restoring the blend function after each layer gives the next layer the same
                    // mode, whatever the previous draw set.
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
                }

                // The watermark is drawn last, so it ends up on top, and it is drawn even when an
                // earlier layer was not ready.
                if (hasWatermark) {
                    renderLayer(watermarkLayer, layerRequest, isStaticLayerDisable)
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
                }

                layerRequest.recycle()
            } catch (e: Exception) {
                // Any exception from a layer ends the loop and marks the frame incomplete instead
                // of failing the operation.
                initialDrawDone = false
            }
        } finally {
            // The lock is released on every exit path, including errors that are not Exceptions.
            settings.releaseLayerReadLock()
        }

        transformation.recycle()

        if (!initialDrawDone) {
            flagAsIncomplete()
        }


        // The index is read again because backdrop swaps may have moved recording to the other
        // buffer, so outBuffer is not necessarily the buffer holding the result.
        val lastBuffer = bufferTexture[currentBufferIndex]
        lastBuffer.stopRecord()
        return lastBuffer
    }

    /**
     * Returns false when a layer is not yet ready to draw; a layer that throws is caught by the
     * caller. Skipped or unknown layers return true.
     */
    private fun renderLayer(layer: LayerI, layerRequest: Request, isStaticLayerDisable: Boolean): Boolean {
        // A layer is skipped, and counts as drawn, only when it is relative to the crop and static
        // layers are disabled.
        return if (!layer.isRelativeToCrop || !isStaticLayerDisable) {
            when (layer) {
                is GlLayer -> layer.glDrawLayer(layerRequest)
                is GlBackdropLayer -> layer.glDrawLayer(layerRequest, getBackdrop(layer))
                else -> true
            }
        } else {
            true
        }
    }
}
