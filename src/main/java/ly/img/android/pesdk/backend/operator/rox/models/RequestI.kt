/*
 * Chainable setter interface for a render request: each setter returns the request, and
 * asRequested exposes the same object through the read-only Requested view. The overloads taking
 * sourceSample and offset set the sampling factor and widen the region by a margin in one call.
 */
package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Transformation

interface RequestI : Recyclable {
    fun setRegion(x: Float, y: Float, width: Float, height: Float): RequestI
    fun setRegion(rect: MultiRect): RequestI
    fun setRegion(x: Float, y: Float, width: Float, height: Float, sourceSample: Float, offset: Int): RequestI
    fun setRegion(rect: MultiRect, sourceSample: Float, offset: Int): RequestI
    fun asRequested(): Requested
    fun setSourceScale(sourceResize: Float): RequestI
    fun setSourceSampling(sourceResize: Float): RequestI
    fun setIsPreviewMode(previewMode: Boolean): RequestI
    fun setTransformation(matrix: Transformation): RequestI
    fun concatTransformation(matrix: Transformation): RequestI
}
