package ly.img.android.pesdk.utils

import android.net.Uri
import android.util.Log

object ExifUtils {
    /** Logs that the EXIF data of [uri] was copied into an export, as the exif mode allows. */
    @JvmStatic
    fun printRedactionWarning(uri: Uri) {
        // Only logs; the export is not changed.
        Log.w("PESDK", "EXIF data of $uri was merged into the export; it may hold private data such as the location.")
    }
}
