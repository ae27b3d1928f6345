/*
 * Carries settings models through a Parcel. writeToParcel writes the count followed by each model
 * as a Parcelable, and CREATOR reads the count and rebuilds the list.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable

/**
 * The settings models of an edit, handed back to the host as an Intent extra.
 */
class SettingsList(settings: Collection<Settings<*>> = emptyList()) : Parcelable {

    /**
     * The argument is copied, so later changes to the passed collection don't show here.
     */
    private val settingsModels = ArrayList<Settings<*>>(settings)

    val settings: List<Settings<*>>
        get() = settingsModels

    /** Drops the held models. */
    fun release() {
        settingsModels.clear()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(settingsModels.size)
        settingsModels.forEach { dest.writeParcelable(it, flags) }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SettingsList> {
            override fun createFromParcel(source: Parcel): SettingsList {
                val size = source.readInt()
                val list = ArrayList<Settings<*>>(size)
                repeat(size) {
                    // A model that reads back as null is skipped, so the list can end up shorter
                    // than the written count.
                    source.readParcelable<Settings<*>>(SettingsList::class.java.classLoader)?.let { list.add(it) }
                }
                return SettingsList(list)
            }

            override fun newArray(size: Int): Array<SettingsList?> = arrayOfNulls(size)
        }
    }
}
