package ly.img.android.pesdk.backend.operator.preview

import androidx.annotation.WorkerThread
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * Draws its input, fitted and centred on the stage, to the screen and passes it on unchanged.
 */
open class GlScreenOperation : GlOperation() {

    private var shape: GlRect? = null
    private var program: GlProgramShapeDraw? = null

    override fun render(input: GlTexture?): GlTexture? = render(input, true)

    @WorkerThread
    open fun render(input: GlTexture?, renderToScreen: Boolean): GlTexture? {
        // Nothing is drawn without input or before setSize, but the input is still passed on.
        if (renderToScreen && input != null && stageWidth > 0 && stageHeight > 0) {
            // Made on the first draw, and again after onRelease.
            val shape = shape ?: GlRect().also { shape = it }
            val program = program ?: GlProgramShapeDraw().also { program = it }
            // Example: a 1000x500 texture on an 800x800 stage gives an 800x400 rect at top 200.
            val rect = MultiRect.generateCenteredRect(
                input.textureWidth.toFloat(), input.textureHeight.toFloat(), stageWidth, stageHeight
            )
            // GL has its origin at the bottom-left.
            rect.flipVertical()
            shape.setShapeInViewport(rect)
            // The rect is pooled, so it is recycled once the shape is set.
            rect.recycle()
            shape.enable(program)
            program.setUniformImage(input)
            shape.draw()
            shape.disable()
        }
        return input
    }

    override fun onRelease() {
        // Made again in the next GL context.
        shape = null
        program = null
    }
}
