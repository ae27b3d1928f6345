package ly.img.android.pesdk.backend.operator.rox

import androidx.annotation.Size
import androidx.annotation.WorkerThread
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.egl.GLThread
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Makes it easier to put [RoxOperation]s in a line and manage them.
 *
 * @param stateHandler The [StateHandler] this operator works for.
 */
class RoxOperator @JvmOverloads constructor(stateHandler: StateHandler, val isHeadlessRenderer: Boolean = false) : GlObject(), RoxOperation.Callback {

    /**
     * One instance per operation class, shared by the preview and export chains and reused when
     * either chain is set again.
     */
    private val instances = mutableMapOf<Class<out RoxOperation>, RoxOperation>()
    private var first: RoxOperation? = null
    private var firstAtExport: RoxOperation? = null
    val stateHandler = stateHandler

    private var callback: Callback? = null

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    interface Callback {
        fun onResultDirty()
    }

    override fun onRelease() {
        // GL resources must be freed on the GL thread; from any other thread the release is queued
        // on the GL render, and skipped if none exists.
        if (Thread.currentThread() is GLThread) {
            for (operation in instances.values) {
                operation.releaseGlContext()
            }
        } else {
            val glRenderIfExists = ThreadUtils.getGlRenderIfExists()
            glRenderIfExists?.queueEvent {
                for (operation in instances.values) {
                    operation.releaseGlContext()
                }
            }
        }
        // This runs at once, so off the GL thread it may precede the queued GL release.
        for (operation in instances.values) {
            operation.onOperatorReleased()
            stateHandler.unregisterSettingsEventListener(operation)
        }
    }

    override fun onRebound() {
        super.onRebound()
        // Re-registers the cached instances whose listeners were removed in onRelease.
        for (entry in instances) {
            stateHandler.registerSettingsEventListener(entry.value)
        }
    }


    /**
     * Will render the content of the [RoxOperation]s line.
     *
     * @param isPreview Should the [RoxOperation]s line render for preview or not.
     */
    @WorkerThread
    fun render(isPreview: Boolean) {
        (if (isPreview)
            first?.render(true)
        else
            firstAtExport?.render(false)
                ) ?: throw RuntimeException("Operator can't render, because it has no Operations")
    }

    @SafeVarargs
    private fun setOperations(@Size(min = 1) operations: Array<out Class<out RoxOperation>>,
                              isForExport: Boolean) {
        // Only the chain being replaced is cleared, links included; the other chain and all cached
        // instances stay as they are.
        if (isForExport) {
            generateSequence(firstAtExport) { it.nextExportOperation }.toList().forEach { it.nextExportOperation = null }
            firstAtExport = null
        } else {
            generateSequence(first) { it.nextOperation }.toList().forEach { it.nextOperation = null }
            first = null
        }
        for (operation in operations) {
            add(getOrCreateOperationInstance(operation), isForExport)
        }
    }

    private fun getOrCreateOperationInstance(operationClass: Class<out RoxOperation>): RoxOperation {
        // A new instance is bound, given this as callback and registered for settings events once,
        // on first request only.
        return instances.getOrPut(operationClass, {
            val operation = operationClass.newInstance()
            operation.bindStateHandler(stateHandler)
            operation.setCallback(this)
            operation.isHeadlessRendered = isHeadlessRenderer
            stateHandler.registerSettingsEventListener(operation)
            operation
        })

    }

    /**
     * Sets [RoxOperation]s to prepare a preview rendering operation.
     *
     * @param operations [RoxOperation]s to prepare a preview rendering operation.
     */
    @SafeVarargs
    fun setOperations(@Size(min = 1) vararg operations: Class<out RoxOperation>) {
        setOperations(operations, false)
    }

    /**
     * Sets [RoxOperation]s to prepare an export rendering operation.
     *
     * @param operations [RoxOperation]s to prepare an export rendering operation.
     */
    @SafeVarargs
    fun setExportOperations(@Size(min = 1) vararg operations: Class<out RoxOperation>) {
        setOperations(operations, true)
    }

    @SafeVarargs
    fun setExportOperationArray(@Size(min = 1) operations: Array<out Class<out RoxOperation>>) {
        setOperations(operations, true)
    }

    /**
     * Add one operation at the end of the list.
     *
     * @param operation       The [RoxOperation] to add.
     * @param isExportOperation Should this [RoxOperation] be add to normal run or export run.
     */
    private fun add(operation: RoxOperation, isExportOperation: Boolean) {
        if (isExportOperation) {
            if (firstAtExport == null) {
                firstAtExport = operation
            } else {
                // Operations are appended by walking to the current tail, so adding n operations
                // costs O(n²) link steps.
                firstAtExport!!.lastAtExport().nextExportOperation = operation
            }
        } else {
            if (first == null) {
                first = operation
            } else {
                // Preview links use nextOperation, export links use nextExportOperation, so one
                // instance can sit in both chains.
                first!!.last().nextOperation = operation
            }
        }
    }

    /**
     * Any operation turning dirty is reported as the whole result being dirty.
     */
    override fun onDirtyFlag(operation: RoxOperation) {
        callback?.onResultDirty()
    }
}
