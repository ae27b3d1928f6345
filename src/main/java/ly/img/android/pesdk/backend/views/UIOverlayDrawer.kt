package ly.img.android.pesdk.backend.views

import android.graphics.Canvas

/**
 * Something that draws on the Canvas of the preview view, above the rendered image.
 */
interface UIOverlayDrawer {
    /** True if [onDrawUI] should be called when the view draws. */
    var willDrawUi: Boolean

    /**
     * Called from the view's onDraw, only while willDrawUi is true.
     */
    fun onDrawUI(canvas: Canvas)
}
