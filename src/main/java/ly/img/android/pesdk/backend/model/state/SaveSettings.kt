/*
 * Base export settings class with no fields of its own, which PhotoEditorSaveSettings extends;
 * CREATOR rebuilds a plain SaveSettings from a Parcel through the protected constructor.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Base of the export settings.
 */
open class SaveSettings : ImglySettings {

    constructor() : super()

    protected constructor(parcel: Parcel?) : super(parcel)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SaveSettings> {
            override fun createFromParcel(source: Parcel) = SaveSettings(source)
            override fun newArray(size: Int) = arrayOfNulls<SaveSettings>(size)
        }
    }
}
