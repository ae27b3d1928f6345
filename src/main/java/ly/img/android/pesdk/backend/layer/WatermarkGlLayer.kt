/*
 * Draws one 512-by-512 bitmap texture as a GL layer, centred in the image's fit rectangle. glSetup
 * creates the scissor, the full-viewport shape, the linear clamped texture (filled by loadTexture)
 * and the shape-draw program, and these lateinit fields must exist before onDrawLayer runs. Each
 * draw turns the corners of the destination rectangle into two arrays: one is normalized as
 * texture coordinates and one as vertex coordinates over the requested region. It then draws a
 * four-vertex triangle strip inside the scissor. Motion and click input are ignored.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import ly.img.android.PESDK
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlLayerShape
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * Draws the watermark on the image.
 *
 * @param stateHandler The stateHandler that holds all configurations
 */
@SuppressLint("ViewConstructor")
class WatermarkGlLayer(stateHandler: StateHandler) : GlLayer(stateHandler) {

  private var transformSettings: TransformSettings = stateHandler.getStateModel(TransformSettings::class.java)
  /**
   * Fixed unit-square texture coordinates, one x,y pair for each of the four triangle-strip
   * vertices.
   */
  private val texturePosData = floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)
  /**
   * Eight floats hold four x,y corners; this array ends as vertex coordinates, while
   * backgroundTexturePosData ends as texture coordinates over the same region.
   */
  private val layerPosData = FloatArray(8)
  private val backgroundTexturePosData = FloatArray(8)
  private val imageRect = Rect()
  private val imageRectF = RectF()

  init {
    // With this false, GlLayerBase.render skips postInvalidateUi and only marks the preview dirty.
    willDrawUi = false
  }

  @AnyThread
  fun getTextureDestinationRect(contextRect: RectF): MultiRect {
    // Pooled rectangle sized from a 512-by-512 source against the context's width and height, then
    // moved to the context's centre; callers must recycle it, as onDrawLayer does.
    return MultiRect.generateCenteredRect(
        MultiRect.obtain(),
        512.0,
        512.0,
        contextRect.width(),
        contextRect.height(),
        false
    )
        .setCenter(contextRect.centerX(), contextRect.centerY())
  }

  private lateinit var layerShape: GlLayerShape
  private lateinit var scissor: GlClearScissor
  private lateinit var texture: GlImageTexture
  private lateinit var programLayerDraw: GlProgramShapeDraw

  override fun glSetup(): Boolean {
    scissor = GlClearScissor()

    layerShape = GlLayerShape(GlShape.FILL_VIEWPORT_VERTICES_DATA, false)

    texture = GlImageTexture().also {
      it.setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
    }

    // Must follow the texture assignment above, since loadTexture writes texture.bitmap.
    loadTexture()

    programLayerDraw = GlProgramShapeDraw()

    return true
  }

  @WorkerThread
  override fun onDrawLayer(requested: Requested) {
    val fitRect = transformSettings.obtainFitRect(requested.transformation)
    scissor.set(fitRect, requested.region).enable()

    getTextureDestinationRect(fitRect).also {
      it.getEdges(backgroundTexturePosData)
      it.recycle()
    }

    // fitRect is pooled and is not used after this point.
    fitRect.recycle()

    Transformation.obtain().also {
      it.mapPoints(backgroundTexturePosData)
      it.recycle()
    }
    // The copy is taken before normalizing because the two arrays are then normalized in place in
    // different ways.
    System.arraycopy(backgroundTexturePosData, 0, layerPosData, 0, 8)

    GlShape.normalizeToTextureCords(
        backgroundTexturePosData,
        requested.region
    )

    GlShape.normalizeToVertexCords(layerPosData, requested.region)

    layerShape.updateVerticesData(
        layerPosData,
        texturePosData,
        backgroundTexturePosData
    )

    layerShape.enable(programLayerDraw)
    programLayerDraw.setUniformImage(texture)
    // Four vertices in a strip form one quad covering the destination rectangle.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    layerShape.disable()

    scissor.disable()
  }

  override fun render() {
    super.render()
  }

  @MainThread
  override fun onMotionEvent(event: TransformedMotionEvent) {

  }

  override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
    return false
  }

  override fun isRelativeToCrop(): Boolean {
    return false
  }

  @WorkerThread
  private fun loadTexture() {
    val rect = MultiRect.obtain(0, 0, 512, 512)
    var bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
    bitmap = PESDK.checkFitting(bitmap, rect as RectF, 0f, 0f)!!
    rect.recycle()

    texture.bitmap = bitmap
  }

  /**
   * Sets the image [Rect] of this layer.
   * @param rect The image [Rect]
   */
  override fun setImageRect(rect: Rect) {
    imageRect.set(rect)
    imageRectF.set(rect)
  }
}
