package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.saver.AbstractRoxSaver

/**
 * The state of an export: whether one runs, where it goes and which saver writes it.
 */
open class EditorSaveState : ImglyState() {

    @ImglyEvents
    object Event {
        private const val CLASS = "EditorSaveState"
        const val EXPORT_START = "$CLASS.EXPORT_START"
        const val EXPORT_DONE = "$CLASS.EXPORT_DONE"
    }

    private val progressState: ProgressState by stateHandlerResolve()

    var isInExportMode = false
        private set

    var outputUri: Uri? = null
        private set

    /** The saver of the running export, set and cleared by the save operation. */
    var currentSaver: AbstractRoxSaver? = null

    /** Starts an export into [outputUri]; sends EXPORT_START. */
    fun startExport(outputUri: Uri?) {
        // Set before the event is sent, so EXPORT_START listeners read the new uri.
        this.outputUri = outputUri
        isInExportMode = true
        dispatchEvent(Event.EXPORT_START)
        progressState.notifyExportStart()
    }

    fun notifyExportDone() {
        // Cleared before EXPORT_DONE is sent, so listeners see that export mode is off.
        isInExportMode = false
        dispatchEvent(Event.EXPORT_DONE)
        progressState.notifyExportFinish()
    }

    /** PNG for an output name ending in ".png", otherwise JPEG. */
    fun determineExportFormat(): ExportFormat =
        if (outputUri?.lastPathSegment?.endsWith(".png", ignoreCase = true) == true) ExportFormat.IMAGE_PNG
        else ExportFormat.IMAGE_JPEG
}
