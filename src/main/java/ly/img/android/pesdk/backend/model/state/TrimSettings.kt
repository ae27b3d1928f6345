package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The part of the video to export.
 */
open class TrimSettings : ImglySettings() {

    @ImglyEvents
    object Event {
        private const val CLASS = "TrimSettings"
        const val START_TIME = "$CLASS.START_TIME"
        const val END_TIME = "$CLASS.END_TIME"
        const val MIN_TIME = "$CLASS.MIN_TIME"
        const val MAX_TIME = "$CLASS.MAX_TIME"
    }

    private var startValue by value(0L)
    private var endValue by value(-1L)

    var startTimeInNanoseconds: Long
        get() = startValue
        set(value) {
            startValue = value
            dispatchEvent(Event.START_TIME)
        }

    /** Until the end of the video when not set; -1 while that is unknown. */
    var endTimeInNanoseconds: Long
        get() = endValue.takeIf { it >= 0 }
            ?: getStateModel(LoadState::class.java).videoSource?.fetchFormatInfo()?.durationInNano
            ?: -1L
        set(value) {
            endValue = value
            dispatchEvent(Event.END_TIME)
        }
}
