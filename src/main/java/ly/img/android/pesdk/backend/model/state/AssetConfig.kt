package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The asset configuration drawables resolve.
 */
open class AssetConfig : ImglySettings()
