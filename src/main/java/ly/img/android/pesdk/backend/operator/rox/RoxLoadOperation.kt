/*
 * Loads the editor's image source into a tiled GL texture and hands out the part of it that each
 * render request asks for. glSetup creates the tile texture and a small square preview texture
 * once. After that, uploadImageToTexture passes the source on whenever LoadSettings points at a
 * new URI, and doOperation copies the requested region into a temporary frame buffer texture. The
 * three state models are resolved lazily from the state handler on first use. The pictureLoaded,
 * compositionMode, isNewSource and canCache flags carry state between calls and decide whether a
 * render is marked incomplete or dirty.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.net.Uri
import android.opengl.GLES30
import androidx.annotation.WorkerThread
import kotlin.math.min
import kotlin.math.roundToInt
import ly.img.android.R
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlSourceTileTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * This Operation is responsible to load the image or video source to its own texture.
 */
open class RoxLoadOperation : RoxGlOperation() {
    /**
     * This field caches a changeable instance of the LoadState.
     */
    private val loadState: LoadState by lazy { RoxLoadOperationLoadStateResolver(this)() as LoadState }
    /**
     * Resolved lazily like loadState, so the state handler is queried only on first access; each
     * cast relies on the resolver returning the model of the named class.
     */
    private val saveState: EditorSaveState by lazy { RoxLoadOperationEditorSaveStateResolver(this)() as EditorSaveState }
    private val loadSettings: LoadSettings by lazy { RoxLoadOperationLoadSettingsStateResolver(this)() as LoadSettings }

    /**
     * Last URI handed to the tile texture; comparing against it keeps uploadImageToTexture from
     * reloading the same source, and null means nothing has been uploaded yet.
     */
    private var sourceUri: Uri? = null

    private lateinit var sourceTileTexture: GlSourceTileTexture

    override val estimatedMemoryConsumptionFactor: Float = 1f

    /**
     * This flag is true after the operation was released.
     */
    private var reloadNeeded = false

    /**
     * True only when the current source is an image that has been handed to the tile texture; an
     * export that runs while it is false is flagged incomplete.
     */
    private var pictureLoaded = false

    val previewShape: GlRect by SetupInit { GlRect() }

    companion object {
        /**
         * The shared preview texture is held in a GlObject.GlContextBound delegate whose initial
         * value is null; glSetup assigns it, and the preview copies are skipped while it is still
         * null.
         */
        private val previewTextureDelegate = GlObject.GlContextBound<GlFrameBufferTexture?> {
            null
        }
        var previewTexture: GlFrameBufferTexture? by previewTextureDelegate
    }

    override fun onRelease() {
        super.onRelease()
        reloadNeeded = true
    }

    override fun glSetup(): Boolean {
        // The lateinit check makes this block run only once per instance, so later setup calls
        // reuse the existing tile and preview textures.
        if (!this::sourceTileTexture.isInitialized) {
            sourceTileTexture = GlSourceTileTexture().apply {
                // Incoming tiles request a redraw only outside export mode, so rendering during an
                // export is not flagged dirty by tile updates.
                setOnUpdate {
                    if (!saveState.isInExportMode) {
                        flagAsDirty()
                    }
                }
            }
            // The preview is a square of 72 density units; for example, a uiDensity of 2.625 gives
            // 72 * 2.625 = 189, which makes a 189 x 189 pixel texture.
            previewTexture = GlFrameBufferTexture(
                (72 * uiDensity).roundToInt(),
                (72 * uiDensity).roundToInt()
            ).apply {
                setBehave(GLES30.GL_LINEAR)
            }
        }
        // Setup reports success only after the load state has source info; before that, nothing is
        // uploaded and false is returned.
        if (loadState.isSourceInfoReady()) {
            // Kickstart the layer with first upload
            uploadImageToTexture()
            return true
        }
        return false
    }

    override fun doOperation(requested: Requested): GlTexture? {
        // If the source texture already answers the request, pass it on directly.
        sourceTextureAsRequestedOrNull(requested)?.let {
            // Some information that this operation has renewed its target texture.
            compositionMode = true
            // The largest square inside the request goes to the preview; for example, a 1920 x
            // 1080 request is cut to 1080 x 1080 before copyChunkOf runs.
            if (requested.isPreviewMode) {
                // Some simple preview code
                previewTexture?.let { previewTexture ->
                    MultiRect.obtain(0, 0, requested.width, requested.height).also { rect ->
                        val maxSquareSize = min(rect.width, rect.height)
                        rect.setSize(maxSquareSize, maxSquareSize, null)
                        previewTexture.copyChunkOf(
                            it, rect,
                            requested.width, requested.height
                        )
                        rect.recycle()
                    }
                }
            }
            return it
        }

        if (!requested.isPreviewMode && !pictureLoaded) {
            // Flag as incomplete because it's a real export and the picture is not loaded
            flagAsIncomplete()
        }

        // After a pass-through result, pictureLoaded is recomputed from whether the tile texture
        // holds a source and whether the type is IMAGE, so a video source stays not loaded.
        if (compositionMode) {
            compositionMode = false
            // Do some reset
            pictureLoaded = sourceTileTexture.hasSource() &&
                    loadState.sourceType == LoadState.SourceType.IMAGE
        }

        // Exports make sure a source has been uploaded before reading tiles, while previews rely
        // on the IMAGE_RECT event to do the upload.
        if (!requested.isPreviewMode) {
            if (!sourceTileTexture.hasSource()) {
                uploadImageToTexture()
            }
        } else if (reloadNeeded) {
            reloadNeeded = false
        }

        // Creating a temp texture for the requested region
        val textureToPutTheChunk = GlFrameBufferTexture
            .tempFrameBufferTexture(requested.width, requested.height).apply {
                setBehave(GLES30.GL_LINEAR)
            }
        // Returns whether the region was fully loaded; a false result flags this render
        // incomplete, and the first complete load after a new source calls notifySourcePreloaded
        // once.
        val completeLoad = sourceTileTexture.loadBufferedTexture(
            requested.region,
            textureToPutTheChunk,
            !requested.isPreviewMode
        )
        if (!completeLoad) flagAsIncomplete()
        else if (isNewSource) {
            isNewSource = false
            loadState.notifySourcePreloaded()
        }
        if (requested.isPreviewMode) {
            // The preview is filled from the tile texture with the largest square of the requested
            // region, passing false as the last flag, as preview requests do.
            previewTexture?.let { previewTexture ->
                MultiRect.obtain(requested.region).also { rect ->
                    val maxSquareSize = min(rect.width, rect.height)
                    rect.setSize(maxSquareSize, maxSquareSize, null)
                    sourceTileTexture.loadBufferedTexture(
                        rect, previewTexture, false
                    )
                    rect.recycle()
                }
            }
        }
        // When caching is not allowed, the operation flags itself dirty so that it is rendered
        // again.
        if (!canCache) {
            flagAsDirty()
        }

        return textureToPutTheChunk
    }

    /**
     * Set when the source texture is passed through directly; the next regular render clears it
     * and recomputes pictureLoaded.
     */
    var compositionMode = false

    /**
     * Loading of the actual image source into the texture.
     * This gets called at the EditorShowState.IMAGE_RECT event.
     */
    @WorkerThread
    @OnEvent(
        "EditorShowState.IMAGE_RECT",
        ignoreReverts = true,
        doInitCall = false
    )
    open fun uploadImageToTexture() {
        if (this::sourceTileTexture.isInitialized) {
            val newSourceUri = loadSettings.source
            // Only a changed URI triggers work; the source type then chooses between the
            // broken-file drawable, no upload for video, and uploading the image itself.
            if (sourceUri != newSourceUri) {
                sourceUri = newSourceUri
                when (loadState.sourceType) {
                    LoadState.SourceType.BROKEN -> {
                        val imageSource =
                            ImageSource.create(R.drawable.imgly_broken_or_missing_file)
                        sourceTileTexture.setSource(imageSource, false)
                    }
                    LoadState.SourceType.VIDEO -> {
                        pictureLoaded = false
                    }
                    else -> {
                        pictureLoaded = true
                        val imageSource =
                            ImageSource.create(loadSettings.source)
                        // The export flag for setSource follows saveState.isInExportMode, and
                        // canCache is set to true only in this image branch.
                        sourceTileTexture.setSource(imageSource, saveState.isInExportMode)
                        this.canCache = true
                    }
                }
                isNewSource = true
            }
        }
    }

    /**
     * Starts true and is set again for each new URI; doOperation clears it on the first complete
     * load and notifies LoadState.
     */
    var isNewSource = true
}
