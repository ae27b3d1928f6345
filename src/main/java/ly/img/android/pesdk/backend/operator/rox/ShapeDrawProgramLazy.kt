package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.programs.GlProgramShapeDraw

/**
 * Creates the shape draw program without dynamic input.
 *
 * @suppress
 */
internal object ShapeDrawProgramLazy : () -> GlProgramShapeDraw {

    /**
     * Each call yields a new program with dynamic input switched off before it is returned.
     */
    override fun invoke(): GlProgramShapeDraw {
        return GlProgramShapeDraw().also { program ->
            program.useDynamicInput = false
        }
    }
}
