package ly.img.android.pesdk.backend.encoder

import android.net.Uri
import java.io.FileDescriptor
import java.io.OutputStream
import kotlin.jvm.JvmStatic
import ly.img.android.IMGLY

/**
 * Opens output streams and file descriptors for URIs through the app's content resolver.
 */
class Encoder {

    companion object {

        /**
         * Opens an output stream for the given URI.
         */
        @JvmStatic
        fun createOutputStream(uri: Uri): OutputStream? {
            // Returns null when the content resolver gives no stream.
            return IMGLY.appContext.contentResolver.openOutputStream(uri)
        }

        /**
         * Opens a read-write file descriptor for the given URI.
         */
        @JvmStatic
        fun getFileDescriptor(uri: Uri): FileDescriptor? {
            // "rw" opens for reading and writing; the descriptor is null when none is available.
            return IMGLY.appContext.contentResolver.openFileDescriptor(uri, "rw")?.fileDescriptor
        }
    }
}
