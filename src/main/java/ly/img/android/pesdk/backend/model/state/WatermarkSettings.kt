package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The user's watermark; only its events are used.
 */
open class WatermarkSettings : ImglySettings() {

    @ImglyEvents
    object Event {
        private const val CLASS = "WatermarkSettings"
        const val ALIGNMENT = "$CLASS.ALIGNMENT"
        const val IMAGE = "$CLASS.IMAGE"
        const val INSET = "$CLASS.INSET"
        const val SIZE = "$CLASS.SIZE"
    }
}
