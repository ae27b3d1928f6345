/*
 * Describes one render request as a pooled, reusable object: a source region, a sampling factor, a
 * transformation and a preview flag. The output pixel size and a texture-space copy of the region
 * are derived from these. Instances come from the companion Recycler and go back through recycle,
 * where onRecycle restores the defaults.
 */
package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler
import ly.img.android.pesdk.backend.model.chunk.Transformation
import kotlin.math.abs
import kotlin.math.roundToInt

class Request private constructor() : RequestI, Requested {
    /**
     * The true initializer never shows, because init runs onRecycle and sets this to false before
     * any caller can read it.
     */
    override var isPreviewMode: Boolean = true
        private set
    private var regionValue = MultiRect.permanent()
    override val inTextureRegion = MultiRect.permanent()
    override val transformation = Transformation.permanent()
    private var sourceSampleValue = 1f
    private var preStepSourceSample = 1f

    override val region: MultiRect get() = regionValue
    /**
     * Combines the sample set through the setters with one inherited by set(); for example, 2 set
     * locally and 1.5 inherited give 3.
     */
    override val sourceSample: Float get() = sourceSampleValue * preStepSourceSample
    fun setSourceSample(sourceSample: Float) {
        this.sourceSampleValue = sourceSample
    }

    override val width: Int get() = (region.width / sourceSample).roundToInt()
    override val height: Int get() = (region.height / sourceSample).roundToInt()

    /**
     * Puts a newly built instance into the same state as a recycled one.
     */
    init {
        onRecycle()
    }

    override fun recycle() {
        Companion.recycle(this)
    }

    override fun asRequested(): Requested {
        return this
    }

    override var alsoRecyclable: Recyclable? = null
    override fun onRecycle() {
        isPreviewMode = false
        setSourceSample(1f)
        preStepSourceSample = 1f
        transformation.reset()
        region.reset()

        updateInTextureRegion()
    }

    override fun setRegion(x: Float, y: Float, width: Float, height: Float): RequestI {
        region.set(x, y, width, height)
        updateInTextureRegion()
        return this
    }

    override fun setRegion(rect: MultiRect): RequestI {
        region.set(rect)
        updateInTextureRegion()
        return this
    }

    /**
     * The sample must be stored before the margin is added, because the margin is offset times the
     * new combined sample, so offset counts output pixels: offset 2 at sample 4 adds a margin of 8
     * region units.
     */
    override fun setRegion(
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        sourceSample: Float,
        offset: Int
    ): RequestI {
        setSourceSampling(sourceSample)
        region.set(x, y, width, height)
        region.addMargin(offset * this.sourceSample)
        updateInTextureRegion()
        return this
    }

    override fun setRegion(rect: MultiRect, sourceSample: Float, offset: Int): RequestI {
        setSourceSampling(sourceSample)
        region.set(rect)
        region.addMargin(offset * this.sourceSample)
        updateInTextureRegion()
        return this
    }

    /**
     * sampleX is region width over the rounded width, close to sourceSample; region left 100 and
     * width 1000 at sample 4 give width 250, sampleX 4, and inTextureRegion left 25, right 275.
     */
    private fun updateInTextureRegion() {
        val sampleX = region.width / width
        val sampleY = region.height / height
        inTextureRegion.run {
            left = region.left / sampleX
            right = region.right / sampleX
            top = region.top / sampleY
            bottom = region.bottom / sampleY
        }
    }

    override fun concatTransformation(matrix: Transformation): RequestI {
        transformation.postConcat(matrix)
        return this
    }

    override fun setTransformation(matrix: Transformation): RequestI {
        transformation.set(matrix)
        return this
    }

    override fun setIsPreviewMode(previewMode: Boolean): RequestI {
        this.isPreviewMode = previewMode
        return this
    }

    /**
     * Takes a scale and stores its inverse, so a scale of 0.25 means a sample of 4.
     */
    override fun setSourceScale(sourceResize: Float): RequestI {
        setSourceSample(1f / sourceResize)
        return this
    }

    override fun setSourceSampling(sourceResize: Float): RequestI {
        setSourceSample(sourceResize)
        return this
    }

    /**
     * Compares only region, preview flag, transformation and the inherited sample, which must
     * match within 0.0001; the locally set sample and inTextureRegion are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Request

        if (region != other.region) return false
        if (isPreviewMode != other.isPreviewMode) return false
        if (transformation != other.transformation) return false
        if (abs(preStepSourceSample - other.preStepSourceSample) > 0.0001f) return false

        return true
    }

    override fun hashCode(): Int {
        var result = 1
        result = 31 * result + preStepSourceSample.hashCode()
        result = 31 * result + region.hashCode()
        result = 31 * result + transformation.hashCode()
        result = 31 * result + isPreviewMode.hashCode()
        return result
    }

    /**
     * Copies another request's combined sample into preStepSourceSample and keeps this one's own
     * sample, so later sampling multiplies onto it: inherited 2, then setSourceSampling(3), gives
     * sourceSample 6.
     */
    fun set(request: Requested) {
        region.set(request.region)
        isPreviewMode = request.isPreviewMode
        transformation.set(request.transformation)
        preStepSourceSample = request.sourceSample
        updateInTextureRegion()
    }

    override fun toString(): String {
        return "Request(preStepSourceSample=$preStepSourceSample, " +
                "region=$region, " +
                "isPreviewMode=$isPreviewMode, " +
                "inTextureRegion=$inTextureRegion, " +
                "transformation=$transformation, " +
                ")"
    }

    companion object : Recycler<Request>(1000, { Request() }) {
        // Takes a pooled request that inherits region, transformation, preview flag and combined
        // sample from dependOn.
        fun generateSourceRequest(dependOn: Requested): Request {
            return obtain().also { it.set(dependOn) }
        }
    }
}
