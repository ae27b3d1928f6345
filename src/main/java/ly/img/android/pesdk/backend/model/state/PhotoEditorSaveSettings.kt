package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import ly.img.android.pesdk.backend.exif.Exify

/**
 * Export settings of the image editor.
 */
open class PhotoEditorSaveSettings : SaveSettings {

    constructor() : super()

    protected constructor(parcel: Parcel?) : super(parcel)

    /** How the source's EXIF data goes into an exported JPEG. */
    enum class ExifMode {
        /** All of it. */
        KEEP_ALL,

        /** All but the GPS location. */
        KEEP_WITHOUT_LOCATION,

        /** None. */
        CLEAR_ALL;

        // Held by the enum constant, so every user of that mode shares the same overrides.
        private val tagValues = ConcurrentHashMap<Exify.TAG, Any>()

        /** Overrides a tag in the written EXIF; null removes the override. */
        fun <T> setExifTagValue(tag: Exify.TAG, value: T) {
            // ConcurrentHashMap rejects null values, so a null value removes the entry instead.
            if (value == null) tagValues.remove(tag) else tagValues[tag] = value
        }

        /**
         * Writes [encoded] (a whole JPEG, or only its header when [completeJpeg] is false) to [out]
         * with the EXIF of the JPEG [src] merged in. Neither stream is closed.
         */
        fun writeExif(src: InputStream?, encoded: InputStream, out: OutputStream?, completeJpeg: Boolean) {
            // Both cases are the same: the EXIF goes right after the start marker, the rest is copied.
            out ?: return
            // For CLEAR_ALL, or when there is no source, writeJpeg gets a null EXIF.
            val exif = if (this == CLEAR_ALL || src == null) null else Exify.read(src)
            exif?.let {
                if (this == KEEP_WITHOUT_LOCATION) it.removeLocation()
                // Only Number values are written. Overrides of any other type are kept but not
                // applied.
                tagValues.forEach { (tag, value) -> if (value is Number) it.setTagValue(tag, value) }
            }
            Exify.writeJpeg(exif, encoded, out)
        }
    }

    /** JPEG quality, 0 to 100. */
    var jpegQuality by value(90)

    /**
     * By default the GPS location is dropped.
     */
    var exifMode by value(ExifMode.KEEP_WITHOUT_LOCATION)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PhotoEditorSaveSettings> {
            override fun createFromParcel(source: Parcel) = PhotoEditorSaveSettings(source)
            override fun newArray(size: Int) = arrayOfNulls<PhotoEditorSaveSettings>(size)
        }
    }
}
