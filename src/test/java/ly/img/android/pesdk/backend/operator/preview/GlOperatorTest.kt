package ly.img.android.pesdk.backend.operator.preview

import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Checks that GlOperator chains operations given both as classes and as class names, skips a name
 * with no class, and passes each result on to the next operation. Every Step widens the texture by
 * one, so the final width shows how many steps ran. Here 5 goes in, First gives 6, Second gives 7,
 * and the screen operation hands back width 7.
 */
@RunWith(RobolectricTestRunner::class)
class GlOperatorTest {
    open class Step : GlOperation() {
        override fun render(input: GlTexture?): GlTexture? {
            order += javaClass.simpleName
            return GlFrameBufferTexture((input?.textureWidth ?: 0) + 1, 1)
        }
    }

    class First : Step()
    class Second : Step()

    class Screen : GlScreenOperation() {
        override fun render(input: GlTexture?, renderToScreen: Boolean): GlTexture? {
            order += "Screen $renderToScreen $stageWidth"
            return super.render(input, renderToScreen)
        }
    }

    companion object {
        /**
         * Shared by all operation instances, so the test clears it before building the operator.
         */
        val order = mutableListOf<String>()
    }

    @Test
    fun operationsByClassAndNameRenderInOrder() {
        order.clear()
        val operator = GlOperator(StateHandler(RuntimeEnvironment.getApplication()), 30, 20)
        operator.setGlOperation(First::class.java, Second::class.java)
        // The unknown name adds nothing to order, and Screen runs after First and Second.
        operator.setGlOperation("ly.img.android.NoSuchOperation", Screen::class.java.name)

        val output = operator.render(GlFrameBufferTexture(5, 1), false)

        // Screen sees the stage width 30 given to the operator, with renderToScreen false.
        assertEquals(listOf("First", "Second", "Screen false 30"), order)
        assertEquals(7, output!!.textureWidth)
    }
}
