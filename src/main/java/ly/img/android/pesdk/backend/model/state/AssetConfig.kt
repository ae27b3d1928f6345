/*
 * Settings class with no fields of its own: both constructors only pass through to the base class,
 * and CREATOR rebuilds an instance from a Parcel through the protected parcel constructor.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The asset configuration drawables resolve.
 */
open class AssetConfig : ImglySettings {

    constructor() : super()

    protected constructor(parcel: Parcel?) : super(parcel)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AssetConfig> {
            override fun createFromParcel(source: Parcel) = AssetConfig(source)
            override fun newArray(size: Int) = arrayOfNulls<AssetConfig>(size)
        }
    }
}
