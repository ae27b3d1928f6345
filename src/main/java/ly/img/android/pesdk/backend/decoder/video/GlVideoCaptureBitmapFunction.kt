/*
 * Turns the current frame of a video capture's GL texture into a Bitmap that fits the requested
 * width and height. While holding the capture's release lock, it shrinks the video size to fit,
 * keeping the aspect ratio. It then resizes the capture's copy texture, copies the video texture
 * into it and reads the pixels back through the capture's buffer cache. It returns null once the
 * capture has been released.
 */
package ly.img.android.pesdk.backend.decoder.video

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.concurrent.withLock
import kotlin.math.roundToInt
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.kotlin_extension.butMin

internal class GlVideoCaptureBitmapFunction(
    private val capture: VideoThumbnailGenerator.GlVideoCapture,
    private val width: Int,
    private val height: Int
) : () -> Bitmap? {
    override fun invoke(): Bitmap? {
        // The lock keeps the capture from being released while its textures and buffer are in use;
        // the block's value is the method's result.
        return capture.releaseLock.withLock {
            if (capture.isNotReleased) {
                var videoWidth = capture.videoTexture.width
                var videoHeight = capture.videoTexture.height

                run {
                    // Scale down to the requested size if larger, keeping the aspect ratio
                    val imageSize = intArrayOf(videoWidth, videoHeight)
                    // Only shrinking happens: a video already within both bounds keeps its own
                    // size.
                    if (imageSize[0] > width || imageSize[1] > height) {
                        val widthRatio = imageSize[0] / width.toFloat().butMin(1f)
                        val heightRatio = imageSize[1] / height.toFloat().butMin(1f)
                        // The side with the larger ratio is fitted, e.g. 1920x1080 into 640x640
                        // gives ratios 3 and 1.6875, so the width becomes 640 and the height
                        // round(1080*640/1920) = 360.
                        if (widthRatio >= heightRatio) {
                            val oldWidth = imageSize[0]
                            imageSize[0] = width
                            imageSize[1] = ((imageSize[1] * imageSize[0]).toDouble() / oldWidth).roundToInt()
                        } else {
                            val oldHeight = imageSize[1]
                            imageSize[1] = height
                            imageSize[0] = ((imageSize[0] * imageSize[1]).toDouble() / oldHeight).roundToInt()
                        }
                    }
                    videoWidth = imageSize[0]
                    videoHeight = imageSize[1]
                }
                val chunk: MultiRect

                // For 90 or 270 degree rotation the sides are swapped, e.g. a 1920x1080 video
                // scaled to 640x360 gets a 360x640 copy texture.
                if (capture.videoTexture.rotation % 180 != 0) {
                    capture.copyTexture.changeSize(videoHeight, videoWidth)
                    chunk = MultiRect.obtain(0, 0, capture.videoTexture.height, capture.videoTexture.width)
                } else {
                    capture.copyTexture.changeSize(videoWidth, videoHeight)
                    chunk = MultiRect.obtain(0, 0, capture.videoTexture.width, capture.videoTexture.height)
                }

                capture.copyTexture.copyChunkOf(capture.videoTexture, chunk, 0, 0, false, Color.BLACK)
                // The chunk is recycled as soon as the copy has used it.
                chunk.recycle()
                capture.copyTexture.copyToRawTextureData(capture.bufferCache).loadIntoBitmap()
            } else {
                null
            }
        }
    }
}
