/*
 * Draws a circular magnifier around a pipette position kept in ColorPipetteState and moves that
 * position in response to touches. The position is stored in image space: drawing maps it to the
 * screen through transformation, and touch offsets are mapped back through the inverted
 * transformation. Each touch event either jumps the position on a quick short tap, records a drag
 * start at a checkpoint, or drags with clamping and smoothing, then marks the color dirty and
 * requests a redraw. Drawing layers a ring in the smoothed color, a preview bitmap masked to a
 * disk, outlines and four tick marks whose shade follows the picked color's brightness.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect

import ly.img.android.pesdk.backend.layer.base.UILayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.VectorUtils

class ColorPipetteUILayer(stateHandler: StateHandler) : UILayer(stateHandler) {
    /**
     * Shared with whatever reads the pipette position and color; this layer writes the position
     * and reads the color and preview from it.
     */
    private val colorPipetteState: ColorPipetteState = stateHandler.getStateModel(ColorPipetteState::class.java)

    private var startPosX: Float = 0.toFloat() // In IMAGE SPACE
    private var startPosY: Float = 0.toFloat() // In IMAGE SPACE
    private var startTime: Long = 0

    private val limits: MultiRect = MultiRect.permanent()

    /**
     * Takes the visible image region in image space and pulls bottom and right in by one before
     * rounding, so a region 0..1000 wide clamps to 0..999. It refills the one permanent limits
     * object on every call, so an earlier result is overwritten by the next call.
     */
    private fun getLimits(): MultiRect {
        showState.getVisibleImageRegion(transformation, limits)
        limits.bottom--
        limits.right--
        limits.roundValues()
        return limits
    }

    public override fun isRelativeToCrop(): Boolean {
        return false
    }

    public override fun onActivated() {
        super.onActivated()

        val limits = getLimits()

        // Only an existing position is clamped; when there is none, setImageRect supplies the
        // image center instead.
        if (colorPipetteState.hasInitialPosition()) {
            colorPipetteState.setPosition(
                MathUtils.clamp(colorPipetteState.positionX, limits.left, limits.right),
                MathUtils.clamp(colorPipetteState.positionY, limits.top, limits.bottom)
            )
        }
    }


    /**
     * The square is radius times density on each side of the center, e.g. density 2 gives 90 px on
     * each side, 180 px overall. It is taken from a pool, so the caller must recycle it, as
     * onDrawUI does at the end.
     */
    private fun obtainPreviewMultiRect(): MultiRect {
        val multiRect = MultiRect.obtain(
            (-radiusInDPI * uiDensity), (-radiusInDPI * uiDensity),
            (radiusInDPI * uiDensity), (radiusInDPI * uiDensity)
        )
        // The position is in image space; the magnifier is drawn around it on the screen.
        val center = floatArrayOf(colorPipetteState.positionX, colorPipetteState.positionY)
        transformation.mapPoints(center)
        multiRect.setCenter(center[0], center[1])
        return multiRect
    }

    private val layerSavePaint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }
    private val previewPaint = Paint().apply {
        // SRC_IN keeps bitmap pixels only where the white disk was drawn inside the saved layer,
        // which cuts the preview to a circle.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        isAntiAlias = true
        // With filtering off, the scaled-up preview shows its pixels as sharp blocks rather than
        // blurred.
        isFilterBitmap = false
    }
    private val maskPaint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }

    private val ringPaint = Paint().apply {
        style = Paint.Style.FILL
        color = 0x66FFFFFF
        isAntiAlias = true
        isFilterBitmap = true
    }

    /**
     * Holds the last shade choice so that isCrosshairColorBlack can apply hysteresis.
     */
    private var isCrosshairColorBlack: Boolean = false

    private fun isCrosshairColorBlack(): Boolean {
        // Luma with the Rec. 709 weights, rounded and scaled to 0..1.
        val y = 0.2126f * Color.red(colorPipetteState.color) + 0.7152f * Color.green(colorPipetteState.color) + 0.0722f * Color.blue(colorPipetteState.color)
        val yH = Math.rint(y.toDouble()).toFloat()
        val yC = yH / 255f
        // Turns black above 0.7 and back to white only below 0.3, so colors in between keep the
        // previous shade and do not flicker. Example: gray 200 gives 0.784 and switches to black;
        // gray 128 gives 0.502 and leaves the shade unchanged.
        if (!isCrosshairColorBlack && yC > 0.7) isCrosshairColorBlack = true
        else if (isCrosshairColorBlack && yC < 0.3) isCrosshairColorBlack = false
        return isCrosshairColorBlack
    }

    private val dotPaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * uiDensity
        isAntiAlias = true
        isFilterBitmap = true
    }

    private fun getDotPaint(): Paint {
        // Called once per tick line, so the shade is recomputed four times per frame, with the
        // same result each time.
        dotPaint.color = if (isCrosshairColorBlack()) 0x66000000 else 0x66FFFFFF
        return dotPaint
    }

    private val outlinePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f * uiDensity
        isAntiAlias = true
        isFilterBitmap = true
    }

    private fun getOutlinePaint(): Paint {
        outlinePaint.color = if (isCrosshairColorBlack()) 0x29000000 else 0x29FFFFFF
        return outlinePaint
    }

    public override fun onDrawUI(canvas: Canvas) {

        // DRAWING the preview
        if (colorPipetteState.isInEditMode()) {

            val previewRect = obtainPreviewMultiRect()
            // The ring radius is 8 dp larger than the magnifier, so a band of the smoothed color
            // shows around the preview.
            canvas.drawCircle(
                previewRect.centerX(),
                previewRect.centerY(),
                (ringRadiusInDPI * uiDensity),
                ringPaint.also { it.color = colorPipetteState.smoothColor })

            // The offscreen layer keeps the SRC_IN blend against the white mask only, not against
            // the photo already on the canvas.
            canvas.saveLayer(previewRect, layerSavePaint, Canvas.ALL_SAVE_FLAG)
            canvas.drawCircle(
                previewRect.centerX(),
                previewRect.centerY(),
                (radiusInDPI * uiDensity),
                maskPaint.also { it.color = Color.WHITE })

            // The preview may be null, in which case only the white disk shows. unlockPreview runs
            // either way, so every lock is paired with an unlock.
            colorPipetteState.lockPreview()?.let {
                canvas.drawBitmap(it, null, previewRect, previewPaint)
            }
            colorPipetteState.unlockPreview()

            canvas.restore()

            canvas.drawCircle(
                previewRect.centerX(),
                previewRect.centerY(),
                (radiusInDPI * uiDensity),
                getOutlinePaint()
            )

            canvas.drawCircle(
                previewRect.centerX(),
                previewRect.centerY(),
                (ringRadiusInDPI * uiDensity),
                getOutlinePaint()
            )

            // Each tick runs from 2 dp to 5 dp away from the center, leaving a gap over the
            // sampled point.
            val startPoint = 2 * uiDensity
            val endPoint = 3 * uiDensity + startPoint
            canvas.drawLine(previewRect.centerX(), previewRect.centerY() - startPoint, previewRect.centerX(), previewRect.centerY() - endPoint, getDotPaint())
            canvas.drawLine(previewRect.centerX(), previewRect.centerY() + startPoint, previewRect.centerX(), previewRect.centerY() + endPoint, getDotPaint())
            canvas.drawLine(previewRect.centerX() - startPoint, previewRect.centerY(), previewRect.centerX() - endPoint, previewRect.centerY(), getDotPaint())
            canvas.drawLine(previewRect.centerX() + startPoint, previewRect.centerY(), previewRect.centerX() + endPoint, previewRect.centerY(), getDotPaint())

            previewRect.recycle()
        }
    }

    public override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
        return false
    }

    public override fun setImageRect(rect: Rect) {
        // Sets the starting position only once; later image rect changes leave a chosen position
        // alone.
        if (!colorPipetteState.hasInitialPosition()) {
            colorPipetteState.setPosition(rect.exactCenterX(), rect.exactCenterY())
        }
    }

    public override fun onMotionEvent(event: TransformedMotionEvent) {
        super.onMotionEvent(event)

        val screenEvent = event.screenEvent
        val moveOffset = screenEvent.obtainTransformDifference()
        val limits = getLimits()
        // moveOffset, screenEvent and screenToImage all come from pools and are recycled below.
        val screenToImage = transformation.obtainInverted()

        // Counts as a tap only within 150 ms of the last checkpoint and with less than 20 dp of
        // total movement; longer or farther gestures fall through to dragging.
        if (event.hasClicked() && 150L > System.currentTimeMillis() - startTime && 20 * uiDensity > VectorUtils.distance(0f, 0f, moveOffset.xDiff, moveOffset.yDiff)) {
            val positions = screenEvent.getPosition(0)
            // The touch-down point on the screen, mapped into image space.
            val tapPoint = floatArrayOf(positions[0] - moveOffset.xDiff, positions[1] - moveOffset.yDiff)
            screenToImage.mapPoints(tapPoint)

            colorPipetteState.setPosition(
                MathUtils.clamp(tapPoint[0], limits.left, limits.right),
                MathUtils.clamp(tapPoint[1], limits.top, limits.bottom)
            )
        } else if (event.isCheckpoint()) {
            // Each new checkpoint resets both the tap timer and the drag origin.
            startTime = System.currentTimeMillis()
            startPosX = colorPipetteState.positionX
            startPosY = colorPipetteState.positionY
        } else {
            // Drag target is the position saved at the checkpoint plus the total finger offset
            // since then (mapped from the screen into image space), not an incremental delta.
            val offset = floatArrayOf(moveOffset.xDiff, moveOffset.yDiff)
            screenToImage.mapVectors(offset)
            val targetPosX = startPosX + offset[0]
            val targetPosY = startPosY + offset[1]

            // Check if there could be some negative offset.
            // For example if positionX will move left border for 10px then we should also increase the offsetX on 10px


            var centeredPosX = targetPosX
            var centeredPosY = targetPosY

            // Shifting the start point by the overshoot makes a reversing finger move the pipette
            // at once. Example: left 0, start 50, offset -80 gives target -30, so start becomes 80
            // and the position is 0. A later offset of -70 then gives 10 at once instead of
            // staying pinned until the finger comes back 30 px.
            if (limits.left > centeredPosX) {
                startPosX += limits.left - centeredPosX
                centeredPosX = limits.left
            }
            if (limits.right < centeredPosX) {
                startPosX += limits.right - centeredPosX
                centeredPosX = limits.right
            }
            if (limits.top > centeredPosY) {
                startPosY += limits.top - centeredPosY
                centeredPosY = limits.top
            }
            if (limits.bottom < centeredPosY) {
                startPosY += limits.bottom - centeredPosY
                centeredPosY = limits.bottom
            }

            // Moves halfway toward the target on each event, e.g. from 100 toward 200 gives 150,
            // then 175 if the target holds.
            val smoothPositionWeight = 0.5f
            // Applying the positions
            colorPipetteState.setPosition(
                colorPipetteState.positionX * (1f - smoothPositionWeight) + smoothPositionWeight * centeredPosX,
                colorPipetteState.positionY * (1f - smoothPositionWeight) + smoothPositionWeight * centeredPosY
            )
        }
        // Set after every event, including checkpoints, so the color is marked for resampling even
        // when the position did not change.
        colorPipetteState.setColorDirtyFlag()

        // These objects are pooled and returned after each event.
        moveOffset.recycle()
        screenEvent.recycle()
        screenToImage.recycle()

        postInvalidateUi()
    }

    /**
     * Radii are in dp and are multiplied by uiDensity wherever they are drawn.
     */
    companion object {
        @JvmField
        val radiusInDPI = 45
        @JvmField
        val ringRadiusInDPI = 53
    }
}
