package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Base of the export settings.
 */
open class SaveSettings : ImglySettings()
