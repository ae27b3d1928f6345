package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Settings of one layer of the [LayerListSettings]; concrete classes need a CREATOR.
 */
abstract class AbsLayerSettings : ImglySettings {

    /**
     * For new layers. The parcel constructor restores existing ones.
     */
    constructor() : super()

    /**
     * Subclasses call this from their CREATOR to restore the base state.
     */
    protected constructor(parcel: Parcel?) : super(parcel)

    /** The layer that draws these settings. */
    abstract val layer: LayerI

    /** False keeps the layer out of history snapshots. */
    open fun canDumpValue() = true

    /** A singleton exists once per handler and is taken from it instead of being parcelled. */
    open fun isSingleton() = false

    /** True for layers that are made again rather than parcelled. */
    open fun excludeInParcel() = false
}
