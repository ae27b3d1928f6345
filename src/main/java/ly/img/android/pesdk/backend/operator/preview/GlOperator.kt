/*
 * Keeps an ordered chain of GL operations. Each one gets the state handler, the stage size and
 * this operator as its dirty callback when it is added. render passes the input texture through
 * every operation in insertion order, and each output feeds the next. Screen operations are also
 * told whether to draw to the screen. When any operation flags itself dirty, the operator forwards
 * this to its own callback, and release frees and unregisters every operation before emptying the
 * chain.
 */
package ly.img.android.pesdk.backend.operator.preview

import android.util.Log
import androidx.annotation.Size
import androidx.annotation.WorkerThread
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.CallSet

class GlOperator(val stateHandler: StateHandler,
                 private val stageWidth: Int,
                 private val stageHeight: Int) : GlOperation.Callback {
    private val operations: CallSet<GlOperation> = object : CallSet<GlOperation>() {}

    private var callback: Callback? = null

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    fun release() {
        // Each operation's GL resources are released and its settings listener removed before the
        // set is cleared.
        operations.forEach {
            it.releaseGlContext()
            stateHandler.unregisterSettingsEventListener(it)
        }
        operations.clear()
    }

    @WorkerThread
    fun render(inputTexture: GlTexture?, renderToScreen: Boolean): GlTexture? {
        var texture = inputTexture

        // With operations A then B the result is B.render(A.render(input)). With no operations the
        // input texture is returned unchanged.
        operations.forEach {
            texture = if (it is GlScreenOperation) {
                it.render(texture, renderToScreen)
            } else {
                it.render(texture)
            }
        }
        return texture
    }

    /**
     * Appends to the existing chain without releasing it. Names that cannot be found are logged
     * and skipped, and a class that is not a GlOperation throws.
     */
    fun setGlOperation(@Size(min = 1) vararg glOperations: String) {
        for (operationClassName in glOperations) {
            var operation: GlOperation? = null
            try {
                val glOperationClass = Class.forName(
                        operationClassName, true, GlOperation::class.java.classLoader)

                val potentialOperation = glOperationClass.newInstance()
                if (potentialOperation !is GlOperation) {
                    throw RuntimeException("GlOperation: \"" + operationClassName + "\" do not extend ly.img.android.pesdk.backend.operator.preview")
                } else {
                    operation = potentialOperation
                }
            } catch (e: ClassNotFoundException) {
                Log.i("PESDK", "Info: \"" + operationClassName + "\" not found")
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: InstantiationException) {
                e.printStackTrace()
            }

            if (operation == null) {
                continue
            }
            add(operation)
        }
    }

    @SafeVarargs
    fun setGlOperation(@Size(min = 1) vararg glOperations: Class<out GlOperation>) {
        // Unlike the name-based overload, this replaces the whole chain, and any instantiation
        // failure is rethrown as a RuntimeException.
        release()
        for (operationClass in glOperations) {
            val filter: GlOperation = try {
                operationClass.newInstance()
            } catch (e: InstantiationException) {
                throw RuntimeException(e)
            } catch (e: IllegalAccessException) {
                throw RuntimeException(e)
            }
            add(filter)
        }
    }

    /**
     * The operation is bound and sized before it is registered for settings events and appended to
     * the chain.
     */
    private fun add(operation: GlOperation) {
        operation.bindStateHandler(stateHandler)
        operation.setSize(stageWidth, stageHeight)
        operation.setCallback(this)
        stateHandler.registerSettingsEventListener(operation)
        operations.add(operation)
    }

    override fun onDirtyFlag(operation: GlOperation) {
        callback?.onResultDirty()
    }

    interface Callback {
        fun onResultDirty()
    }
}
