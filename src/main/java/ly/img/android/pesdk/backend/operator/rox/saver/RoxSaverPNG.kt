package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import android.opengl.GLES20
import java.io.OutputStream
import kotlin.math.roundToInt
import ly.img.android.opengl.programs.GlProgramPreparePNGData
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.encoder.Encoder
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.kotlin_extension.butMax

/**
 * Exports the edited image as a PNG into the output uri of the [EditorSaveState].
 */
class RoxSaverPNG(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {
    /**
     * Each state model is looked up from the state handler only on first use.
     */
    private val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
    private val transformSettings: TransformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }
    private val saveState: EditorSaveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }

    /**
     * Set by startExport and read by processChunk to size both the frame buffer and the bitmap, so
     * startExport must run first; until then both stay 0.
     */
    private var exportWidth = 0
    private var exportHeight = 0

    /**
     * Nearest filtering makes sampling pick a single texel instead of blending neighbours.
     */
    private val prepareTexture: GlFrameBufferTexture by SetupInit(true) {
        GlFrameBufferTexture().apply {
            setBehave(TEXTURE_FILTER_TYPE)
        }
    }

    private val colorShiftGlProgram: GlProgramPreparePNGData by SetupInit(true) { GlProgramPreparePNGData() }

    private var outputStream: OutputStream? = null

    override fun startExport() {
        // Each bound passed to generateCenteredRect is the crop dimension capped at the maximum
        // frame buffer size.
        val cropRegion = showState.getCropRegion(MultiRect.obtain())
        // Limit the export size to the maximum frame buffer size
        val templateRect = MultiRect.generateCenteredRect(
            cropRegion.width, cropRegion.height,
            cropRegion.width.toDouble().butMax(GlTexture.maxFrameBufferSize.toDouble()),
            cropRegion.height.toDouble().butMax(GlTexture.maxFrameBufferSize.toDouble())
        )
        // A fixed-size aspect uses its configured crop size as is, without the frame buffer cap
        // applied to the other branch.
        if (transformSettings.aspectConfig.isHasFixedSize) {
            exportWidth = transformSettings.aspectConfig.cropWidth
            exportHeight = transformSettings.aspectConfig.cropHeight
        } else {
            exportWidth = templateRect.width.roundToInt()
            exportHeight = templateRect.height.roundToInt()
        }

        // Both rects go back to the pool once their sizes have been read and must not be used
        // afterwards.
        templateRect.recycle()
        cropRegion.recycle()

        val outputUri = saveState.outputUri
        // Without an output uri the stream stays null, so processChunk still renders but writes
        // nothing.
        outputUri ?: return
        outputStream = Encoder.createOutputStream(outputUri)
    }

    override fun startChunkBench() {
    }

    override fun processChunk(iterationStep: Int): ProcessResult {
        // A null tile means the source is not ready yet, so INIT_PHASE is returned and the chunk
        // is requested again.
        val cropRect = transformSettings.getCropRect(MultiRect.obtain())
        val readyTexture = requestTile(cropRect)
        cropRect.recycle()

        readyTexture ?: return ProcessResult.INIT_PHASE
        updatePreviewTexture(readyTexture)

        // The texture is resized before recording so that its readback matches exportWidth by
        // exportHeight.
        prepareTexture.changeSize(exportWidth, exportHeight)

        try {
            prepareTexture.startRecord(true)
            colorShiftGlProgram.use()

            colorShiftGlProgram.setUniformImage(readyTexture)

            colorShiftGlProgram.blitToViewPort()

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // stopRecord runs even when drawing throws; the exception is only printed, and the
            // texture contents are still written.
            prepareTexture.stopRecord()
        }

        // use closes the stream after the PNG is written; without an output uri nothing is
        // written. The whole image goes out in one chunk, so the stream is never used again.
        outputStream?.use {
            val result = prepareTexture.copyToRaw().data

            // The pixel array must hold at least exportWidth times exportHeight entries, one ARGB
            // value per pixel.
            val bitmap = Bitmap.createBitmap(result, exportWidth, exportHeight, Bitmap.Config.ARGB_8888)
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            bitmap.recycle()
        }

        return ProcessResult.DONE
    }

    override fun interruptChunkBench() {
    }

    override fun finishingExport() {
        // Only the reference is dropped here; use has already closed the stream.
        outputStream = null
    }

    private companion object {
        const val TEXTURE_FILTER_TYPE = GLES20.GL_NEAREST
    }
}
