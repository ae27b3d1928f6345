/*
 * Tracks export progress as a fraction in exportProgress. notifyExportStart resets it to 0,
 * setExportProgress derives it from a step range, and notifyExportFinish sets it to 1; each of
 * these sends its own event.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * Progress of a running export.
 */
open class ProgressState : ImglyState() {

    @ImglyEvents
    object Event {
        private const val CLASS = "ProgressState"
        const val EXPORT_START = "$CLASS.EXPORT_START"
        const val EXPORT_PROGRESS = "$CLASS.EXPORT_PROGRESS"
        const val EXPORT_FINISH = "$CLASS.EXPORT_FINISH"
    }

    /** From 0 to 1. */
    @Volatile
    var exportProgress = 0f
        private set

    fun notifyExportStart() {
        exportProgress = 0f
        dispatchEvent(Event.EXPORT_START)
    }

    /** [current] steps done of the range [start]..[end]. */
    fun setExportProgress(start: Int, end: Int, current: Int) {
        // For example, start 10, end 30 and current 15 give 5 / 20 = 0.25. A current past end is
        // clamped to 1, and a range with end <= start counts as finished, which also gives 1.
        exportProgress = if (end > start) ((current - start).toFloat() / (end - start)).coerceIn(0f, 1f) else 1f
        dispatchEvent(Event.EXPORT_PROGRESS)
    }

    fun notifyExportFinish() {
        exportProgress = 1f
        dispatchEvent(Event.EXPORT_FINISH)
    }
}
