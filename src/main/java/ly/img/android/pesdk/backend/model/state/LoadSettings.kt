/*
 * Holds the single source Uri the editor loads. The setter stores the value and then sends SOURCE
 * on every assignment, including null or the same Uri again. CREATOR rebuilds the settings from a
 * Parcel through the protected constructor.
 */
package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The source to edit.
 */
open class LoadSettings : ImglySettings {

    constructor() : super()

    protected constructor(parcel: Parcel?) : super(parcel)

    @ImglyEvents
    object Event {
        const val SOURCE = "LoadSettings.SOURCE"
    }

    /**
     * Starts as null, so there is no source until one is assigned.
     */
    private var sourceValue by value<Uri?>(null, RevertStrategy.NONE)

    /** The image or video; a change sends SOURCE. It is not reverted. */
    var source: Uri?
        get() = sourceValue
        set(value) {
            sourceValue = value
            dispatchEvent(Event.SOURCE)
        }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LoadSettings> {
            override fun createFromParcel(source: Parcel) = LoadSettings(source)
            override fun newArray(size: Int) = arrayOfNulls<LoadSettings>(size)
        }
    }
}
