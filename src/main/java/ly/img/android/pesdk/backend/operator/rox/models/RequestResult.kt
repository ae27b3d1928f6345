/*
 * Holds one pooled render result as either a Bitmap or a GlTexture and converts between the two on
 * demand, caching the converted form next to the original. setResult records in nativeType which
 * kind was supplied. asBitmap and asGlTexture build and store the missing form, and throw when
 * neither is present. onRecycle frees the bitmap's pixels and drops the texture reference before
 * the companion Recycler reuses the instance.
 */
package ly.img.android.pesdk.backend.operator.rox.models

import android.graphics.Bitmap
import androidx.annotation.WorkerThread
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler

class RequestResult private constructor() : Recyclable, ResultI, SourceResultI {
    override var nativeType: SourceResultI.Type = SourceResultI.Type.None
        private set
    private var glTexture: GlTexture? = null
    private var bitmap: Bitmap? = null
    /**
     * Counts only the bitmap, so a texture-only result reports 0 until asBitmap caches a copy.
     */
    override val byteSize: Int get() = bitmap?.byteCount ?: 0
    override var isDirtySource = true
    override var isComplete = true

    override var alsoRecyclable: Recyclable? = null

    override fun setResult(result: GlTexture): ResultI {
        glTexture = result
        nativeType = SourceResultI.Type.GlTexture
        return this
    }

    override fun setResult(result: Bitmap): ResultI {
        nativeType = SourceResultI.Type.Bitmap
        bitmap = result
        return this
    }

    /**
     * isDirtySource keeps its value across recycling; the texture is only dropped here, not
     * released.
     */
    override fun onRecycle() {
        nativeType = SourceResultI.Type.None
        bitmap?.recycle()
        bitmap = null
        glTexture = null
        isComplete = true
    }

    override fun asSourceResult(): SourceResultI {
        return this
    }

    /**
     * A framebuffer texture is read back directly; any other texture is first copied into a new
     * framebuffer of its size. The bitmap is cached, but nativeType stays unchanged.
     */
    override fun asBitmap(): Bitmap {
        return bitmap ?: glTexture?.let { texture ->
            with(texture as? GlFrameBufferTexture ?: GlFrameBufferTexture(texture.textureWidth, texture.textureHeight).also {
                it.copyFrom(texture)
            }) {
                copyToBitmap().also {
                    this@RequestResult.bitmap = it
                    // A framebuffer made only for this read-back is freed again.
                    if (this !== texture) releaseGlContext()
                }
            }
        } ?: throw RuntimeException("No result available")
    }

    /**
     * Uploads the bitmap into a new image texture and keeps it for later calls.
     */
    override fun asGlTexture(): GlTexture {
        return glTexture ?: GlImageTexture().also {
            it.setBitmap(bitmap ?: throw RuntimeException("No result available"))
            this.glTexture = it
        }
    }

    override fun hasResult(): Boolean {
        return bitmap != null || glTexture != null
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RequestResult

        if (glTexture != other.glTexture) return false
        if (bitmap != other.bitmap) return false
        if (nativeType != other.nativeType) return false

        return true
    }

    override fun hashCode(): Int {
        return 31 * (bitmap?.hashCode() ?: 0)
    }

    /**
     * Copies references, so both results share one bitmap, and recycling either one recycles that
     * shared bitmap.
     */
    fun set(requestResult: RequestResult) {
        isComplete = requestResult.isComplete
        isDirtySource = requestResult.isDirtySource
        nativeType = requestResult.nativeType
        glTexture = requestResult.glTexture
        bitmap = requestResult.bitmap
    }

    @WorkerThread
    override fun recycle() {
        Companion.recycle(this)
    }

    /**
     * Depends only on nativeType, not on whether a cached conversion has been added.
     */
    fun isEmpty() = nativeType == SourceResultI.Type.None

    // Reports instances that were garbage collected without being recycled
    protected fun finalize() {
        Companion.wastedObjectDetected(this)
    }

    companion object : Recycler<RequestResult>(30, { RequestResult() }) {

    }
}
