package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import android.media.ExifInterface
import android.opengl.GLES20
import java.io.File
import java.io.OutputStream
import kotlin.io.createTempFile
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt
import ly.img.android.opengl.EGLLogWrapper
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.programs.GlProgramShiftOrderAndConvertToYUV
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.backend.encoder.Encoder
import ly.img.android.pesdk.backend.exif.Exify
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.utils.MemoryUtility
import ly.img.android.pesdk.utils.ExifUtils

/**
 * This saves the rox image as jpeg image and writes appropriate EXIF information to the output images.
 */
class RoxSaverJPEG(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {

    private val transformSettings by stateHandlerResolve<TransformSettings>()
    private val saveSettings by stateHandlerResolve<PhotoEditorSaveSettings>()
    private val saveState by stateHandlerResolve<EditorSaveState>()
    private val progressState by stateHandlerResolve<ProgressState>()
    private val showState by stateHandlerResolve<EditorShowState>()
    private val loadSettings by stateHandlerResolve<LoadSettings>()

    private val prepareTexture: GlFrameBufferTexture by SetupInit(true) { GlFrameBufferTexture.createAlphaBuffered() }
    private val previewChunkRect: GlRect by SetupInit(true) { GlRect() }
    private val previewTexture: GlFrameBufferTexture by SetupInit(true) { GlFrameBufferTexture.createAlphaBuffered() }
    private val colorShiftGlProgram: GlProgramShiftOrderAndConvertToYUV by SetupInit(true) {
        GlProgramShiftOrderAndConvertToYUV()
    }
    private val shapeDraw: GlProgramShapeDraw by SetupInit(true) { GlProgramShapeDraw() }

    /**
     * Source area in the input images coordinate system. Also see obtainChunkSource
     */
    private lateinit var cropRect: MultiRect

    /**
     * The outputstream the image and exif data will be written to
     */
    private lateinit var outputStream: OutputStream

    /**
     * The jpeg quality of the image.
     */
    private var exportQuality: Int = 0

    /**
     * The width of the exported image.
     */
    private var exportWidth: Int = 0

    /**
     * The height of the exported image.
     */
    private var exportHeight: Int = 0

    /**
     * The width of every chunk of the exported image.
     */
    private var chunkWidth: Int = 0

    /**
     * The height of every chunk of the exported image.
     */
    private var chunkHeight: Int = 0

    /**
     * The amount of chunks in x direction
     */
    private var chunksPerLine: Int = 0

    /**
     * The amount of chunks in y direction
     */
    private var chunksLineCount: Int = 0

    /**
     * The sample size of the crop rect in the input coordinate system
     */
    private var sampling: Float = 1f


    /**
     * Number of chunks to save.
     */
    private var stepCount: Int = 0

    /**
     * If this value is `true` the image is exported in one chunk and compressed
     * with [Bitmap.compress] instead of the native chunk encoder.
     */
    private var exportInOneChunk: Boolean = false

    /**
     * The temporary file the single chunk jpeg is written to.
     * This will be only set if the image is exported in one chunk.
     */
    private var nativeEncodeTempFile: File? = null

    /**
     * The buffer to write to the output stream.
     */
    private val buffer = ByteArray(8192)


    /**
     * Start export
     */
    override fun startExport() {
        // Loads the native library once before any external method is called.
        lazyLoadNativeLib.value
        cropRect = transformSettings.obtainFitRect(transformSettings.obtainImageTransformation())

        // A fifth of free memory is the budget for the pixels of one chunk row.
        val maxEncodeTextureMemory = MemoryUtility.getMaxFreeMemory() / 5
        val maxTextureSize = GlTexture.maxTextureSize
        val imagePixelMax = floor(sqrt(maxTextureSize * maxTextureSize / 2.0)) / 2.0

        exportQuality = saveSettings.jpegQuality

        if (transformSettings.aspectConfig.isHasFixedSize) {
            exportWidth = transformSettings.aspectConfig.cropWidth
            exportHeight = transformSettings.aspectConfig.cropHeight
            // With a fixed output size, sampling is source pixels per output pixel, e.g. a 2000 px
            // wide crop exported at 1000 gives 2.
            sampling = cropRect.width.roundToInt().toFloat() / exportWidth
        } else {
            exportWidth = cropRect.width.roundToInt()
            exportHeight = cropRect.height.roundToInt()
            sampling = 1f
        }

        // Below 64 px on either side the image is written in one piece with Bitmap.compress
        // instead of the native chunk encoder.
        exportInOneChunk = exportWidth < 64 || exportHeight < 64

        if (exportInOneChunk) {
            chunksPerLine = 1
            chunksLineCount = 1
            chunkWidth = exportWidth
            chunkHeight = exportHeight
        } else {
            // Columns are capped by half the largest square that fits in the texture limit, at
            // least 3; e.g. a 4096 limit gives floor(sqrt(4096*4096/2))/2 = 1448, so a 6000 px
            // wide export needs ceil(6000/1448) = 5 columns.
            chunksPerLine = butMin(ceil(exportWidth / imagePixelMax).toInt(), 3)
            chunksLineCount =
                butMin(ceil((exportWidth * exportHeight * 4.0) / maxEncodeTextureMemory).toInt(), 3)

            chunkHeight = ceil(exportHeight.toFloat() / chunksLineCount).toInt()

            // With a width divisible by 8 the chunk height is only padded to a multiple of 8;
            // otherwise it is padded to a multiple of 64.
            if (exportWidth % 8 == 0) {
                chunkWidth = ceil(exportWidth.toFloat() / chunksPerLine).toInt()
                chunkHeight = chunkHeight + (8 - chunkHeight % 8) % 8
            } else {
                chunkWidth = ceil(exportWidth.toFloat() / chunksPerLine).toInt()
                chunkHeight = chunkHeight + (64 - chunkHeight % 64) % 64
                // Rounding up to 64 can push the chunk past the texture limit, so one 64 step is
                // taken back.
                if (chunkHeight > imagePixelMax) {
                    chunkHeight -= 64
                }
                // Taller chunks may cover the image with fewer rows, so surplus rows are dropped;
                // e.g. height 1000 over 3 rows gives 334, padded to 384, so only ceil(1000/384) =
                // 3 rows remain.
                if (chunkHeight * chunksLineCount > exportHeight) {
                    chunksLineCount = ceil(exportHeight.toFloat() / chunkHeight).toInt()
                }
            }
        }


        stepCount = chunksLineCount * chunksPerLine

        if (!exportInOneChunk) {
            // The native header goes to a temporary file first so writeExif can merge it with the
            // source EXIF before anything reaches the real output.
            val tmpFile = createTempFile()
            tmpFile.outputStream().use {
                writeHeader(it, buffer, exportWidth, exportHeight, chunkWidth, chunkHeight, exportQuality)
            }

            tmpFile.inputStream().use { tmpFileInputSteam ->
                val mode = saveSettings.exifMode

                // Orientation is forced to 1 because the pixels are written already transformed.
                mode.setExifTagValue<Short>(Exify.TAG.ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toShort())
                // If no output stream can be opened, nothing is written, as the PNG saver skips
                // its write without an output.
                outputStream = Encoder.createOutputStream(saveState.outputUri!!) ?: object : OutputStream() {
                    override fun write(b: Int) {}
                }
                Decoder.getInputStream(loadSettings.source).use { sourceInputStream ->
                    mode.writeExif(sourceInputStream, tmpFileInputSteam, outputStream, false)
                }

                loadSettings.source?.let {
                    ExifUtils.printRedactionWarning(it)
                }
            }

            tmpFile.delete()
        } else {
            nativeEncodeTempFile = createTempFile()
            // In one-chunk mode the JPEG goes to a temporary file; EXIF is merged in
            // finishingExport.
            outputStream = nativeEncodeTempFile!!.outputStream()
        }
    }

    /**
     * @param iterationStep Current iteration step.
     * @return Source area/rect of the current chunk to process in the input image coordinate system.
     */
    private fun obtainChunkSource(iterationStep: Int): MultiRect {
        // Chunks are ordered row by row, so the step index splits into row and column.
        val y = iterationStep / chunksPerLine
        val x = iterationStep % chunksPerLine

        // Chunk sizes are in output pixels and are scaled by sampling into source coordinates.
        val chunkWidth = chunkWidth * sampling
        val chunkHeight = chunkHeight * sampling

        val left = cropRect.left + x * chunkWidth
        val top = cropRect.top + y * chunkHeight
        val right = left + chunkWidth
        val bottom = top + chunkHeight

        return MultiRect.obtain(left, top, right, bottom)
    }


    override fun startChunkBench() {
    }

    /**
     * @param iterationStep Current iteration step.
     * @return `true` if the current iteration Step is the last chunk on one line.
     */
    private fun isLastBufferInLine(iterationStep: Int) =
        iterationStep % chunksPerLine == chunksPerLine - 1

    /**
     * Process the chunk at the [iterationStep]
     *
     * @param iterationStep Current iteration step.
     * @return The current state of the the process as an [AbstractRoxSaver.ProcessResult].
     */
    override fun processChunk(
        iterationStep: Int
    ): AbstractRoxSaver.ProcessResult {
        val chunkSource = obtainChunkSource(iterationStep)

        val texture = requestTile(
            chunkSource,
            sampling
        )

        // The preview shape uses the flipped source rect relative to cropRect; the rect is
        // recycled right after, so it must not be used later.
        previewChunkRect.setShape(
            chunkSource.also { it.flipVertical() },
            null,
            cropRect
        )
        chunkSource.recycle()
        // A missing tile means the source is not ready yet, and the step is reported as still
        // initialising.
        if (texture == null) return AbstractRoxSaver.ProcessResult.INIT_PHASE

        //exportInOneChunk
        if (exportInOneChunk) {
            // The one-chunk path compresses the whole image and ends at once without progress or
            // preview updates.
            prepareTexture.copyFrom(texture, exportWidth, exportHeight)
            val bitmap = prepareTexture.copyToBitmap()
            bitmap.compress(Bitmap.CompressFormat.JPEG, exportQuality, outputStream)
            return AbstractRoxSaver.ProcessResult.DONE
        }

        // The chunk is recorded with swapped dimensions, matching readChunkInSwappedOrder
        prepareTexture.changeSize(chunkHeight, chunkWidth)
        try {
            // Errors while drawing are only printed; stopRecord always runs so the framebuffer is
            // not left bound.
            prepareTexture.startRecord(true, 0)
            with(colorShiftGlProgram) {
                use()
                setUniformImage(texture)
                blitToViewPort()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            prepareTexture.stopRecord()
        }

        // This part is only needed for the preview step
        // Draw the result on the screen.
        previewTexture.changeSize(showState.stageWidth, showState.stageHeight)
        try {
            previewTexture.startRecord(false, 0)
            previewChunkRect.enable(shapeDraw)
            with(shapeDraw) {
                setUniformImage(texture)
                previewChunkRect.draw()
            }
            previewChunkRect.disable()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            previewTexture.stopRecord()
        }

        // Progress counts finished chunks, so the step is passed as iterationStep + 1.
        progressState.setExportProgress(0, stepCount, iterationStep + 1)

        //draw on screen
        updatePreviewTexture(previewTexture)


        // The chunk framebuffer must be bound with its viewport, and glFinish must have returned,
        // before the native read copies its pixels.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, prepareTexture.frameBufferId)
        prepareTexture.glViewport.enable(prepareTexture.textureWidth, prepareTexture.textureHeight)
        GLES20.glFinish()

        readChunkInSwappedOrder(outputStream, buffer)
        EGLLogWrapper.readGlError()
        // Unbinds so later drawing does not go into the chunk texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        prepareTexture.glViewport.disable()

        // The last step index, stepCount - 1, ends the export.
        return if (iterationStep >= stepCount - 1) AbstractRoxSaver.ProcessResult.DONE else AbstractRoxSaver.ProcessResult.PROCESSING
    }

    override fun interruptChunkBench() {
    }

    /**
     * Called after all is done to finish exporting.
     */
    override fun finishingExport() {
        if (!exportInOneChunk) {
            // The chunked stream already holds header and EXIF from startExport; only the end
            // marker is left to write.
            writeEOF(outputStream, buffer)
            outputStream.flush()
            outputStream.close()
        } else {
            // The temporary JPEG must be closed before it is read back for the EXIF merge.
            outputStream.close()

            val mode = saveSettings.exifMode

            mode.setExifTagValue<Short>(Exify.TAG.ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toShort())
            Encoder.createOutputStream(saveState.outputUri!!).use { output ->
                nativeEncodeTempFile!!.inputStream().use { tmpFileInputSteam ->
                    Decoder.getInputStream(loadSettings.source).use { sourceInputStream ->

                        mode.writeExif(sourceInputStream, tmpFileInputSteam, output, true)
                    }
                }
            }

            loadSettings.source?.let {
                ExifUtils.printRedactionWarning(it)
            }
            // The temporary file is deleted only after the merged output has been written.
            nativeEncodeTempFile?.delete()
        }

    }

    /**
     * This will write the jpeg file header with all tables.
     *
     * @param outputStream Target stream to write to.
     * @param buffer       the Buffer object to minimize unnecessary memory allocation.
     */
    private external fun writeHeader(
        outputStream: OutputStream,
        buffer: ByteArray,
        width: Int,
        height: Int,
        chunkWidth: Int,
        chunkHeight: Int,
        quality: Int
    )

    /**
     * This will read the content of the framebuffer into the outputstream.
     *
     * @param outputStream Target stream to write to.
     * @param buffer       the Buffer object to minimize unnecessary memory allocation.
     */
    private external fun readChunkInSwappedOrder(outputStream: OutputStream, buffer: ByteArray)

    /**
     * This will write the EOF to the output stream.
     *
     * @param outputStream Target stream to write to.
     * @param buffer       the Buffer object to minimize unnecessary memory allocation.
     */
    private external fun writeEOF(outputStream: OutputStream, buffer: ByteArray)


    companion object {
        // Lazy, so loading happens on first export and not when the class loads.
        private val lazyLoadNativeLib = lazy { System.loadLibrary("imgly_backend_saver_jpeg") }
    }
}
