/*
 * Keeps the trim window of a video as two declared values. Each setter stores its value as given
 * and sends only its own event. The end getter falls back to the duration of the video source in
 * LoadState when no end was stored, and to -1 when that is unknown too.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The part of the video to export.
 */
open class TrimSettings : ImglySettings {

    constructor() : super()

    protected constructor(parcel: Parcel?) : super(parcel)

    @ImglyEvents
    object Event {
        private const val CLASS = "TrimSettings"
        const val START_TIME = "$CLASS.START_TIME"
        const val END_TIME = "$CLASS.END_TIME"
        const val MIN_TIME = "$CLASS.MIN_TIME"
        const val MAX_TIME = "$CLASS.MAX_TIME"
    }

    private var startValue by value(0L)
    /**
     * -1 means no end was set. The getter treats any negative value this way, so for a stored -1
     * and a source of 5_000_000_000 ns it returns 5_000_000_000.
     */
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
            // Storing a negative value brings back the getter's fallback to the video duration.
            endValue = value
            dispatchEvent(Event.END_TIME)
        }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TrimSettings> {
            override fun createFromParcel(source: Parcel) = TrimSettings(source)
            override fun newArray(size: Int) = arrayOfNulls<TrimSettings>(size)
        }
    }
}
