package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.annotation.DrawableRes
import java.io.File
import java.io.InputStream
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.ImageSize

/**
 * A still image, given by a Uri (file, content or android.resource) or a drawable resource id.
 */
class ImageSource private constructor(private val uri: Uri?, @DrawableRes private val resourceId: Int) {

    companion object {
        /** A null Uri gives a broken source. */
        @JvmStatic
        fun create(uri: Uri?) = ImageSource(uri, 0)

        @JvmStatic
        fun create(@DrawableRes resourceId: Int) = ImageSource(null, resourceId)
    }

    /**
     * Measured once, from the header only. Any failure to open or parse gives null, which marks
     * the source as unsupported.
     */
    private val decodedSize: ImageSize? by lazy {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            openStream()?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (e: Exception) {
            null
        }
        // BitmapFactory leaves -1 in outWidth and outHeight when the stream is not an image.
        if (options.outWidth > 0 && options.outHeight > 0) {
            ImageSize(options.outWidth, options.outHeight, rotation)
        } else null
    }

    /** Clockwise rotation from the EXIF orientation, in degrees. */
    private val rotation: Int by lazy {
        // Opens its own stream, so it does not depend on one another read has already consumed.
        val orientation = try {
            openStream()?.use {
                // Buffered, so ExifInterface reads it as a plain stream.
                ExifInterface(it.buffered()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
        } catch (e: Exception) {
            null
        }
        // Mirrored orientations map to their rotation alone; no flip is applied. An unreadable or
        // missing tag gives 0.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> 90
            ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> 270
            else -> 0
        }
    }

    /** True if the source decodes as an image. */
    val isSupportedImage: Boolean
        get() = decodedSize != null

    /**
     * A resource id takes precedence over the Uri. A Uri without a scheme is read as a file path.
     */
    private fun openStream(): InputStream? = when {
        resourceId != 0 -> IMGLY.appContext.resources.openRawResource(resourceId)
        uri == null -> null
        uri.scheme == null || uri.scheme == "file" -> uri.path?.let { File(it).inputStream() }
        else -> IMGLY.appContext.contentResolver.openInputStream(uri)
    }

    /** Size after the EXIF rotation, or null if the source is no readable image. */
    fun getSize(): ImageSize? = decodedSize

    /** The whole image, turned upright; null if it can't be decoded. */
    fun getBitmap(): Bitmap? {
        val bitmap = try {
            // A full decode with no sampling, so the whole image is held in memory.
            openStream()?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        } ?: return null
        if (rotation == 0) return bitmap
        val matrix = Matrix().apply { setRotate(rotation.toFloat()) }
        // For 90 and 270 degrees the result has width and height swapped; filter smooths the
        // resampling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
