package ly.img.android.pesdk.backend.model.state

import java.util.concurrent.ConcurrentHashMap
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.Settings

/**
 * Keeps the initial snapshot of each settings class, the base for undo and redo.
 */
open class HistoryState : ImglyState() {

    @ImglyEvents
    object Event {
        private const val CLASS = "HistoryState"
        const val HISTORY_CREATED = "$CLASS.HISTORY_CREATED"
    }

    /**
     * One initial state per settings class. Saving again for a class replaces the earlier state.
     */
    private val initialStates = ConcurrentHashMap<Class<*>, Settings.SaveState>()

    fun saveInitialState(settingsClass: Class<*>, saveState: Settings.SaveState) {
        initialStates[settingsClass] = saveState
        dispatchEvent(Event.HISTORY_CREATED)
    }

    fun getInitialState(settingsClass: Class<*>): Settings.SaveState? = initialStates[settingsClass]

    /** On LoadSettings.SOURCE: a new source starts a new history. */
    fun onSourceInfoChanged() {
        // Cleared so a new source does not restore states saved for the old one.
        initialStates.clear()
    }
}
