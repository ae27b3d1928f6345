/*
 * Writes three bytes through Encoder's output stream for a file Uri. It then reads them back three
 * ways: from the file, through Decoder's input stream and through Encoder's file descriptor. A
 * missing file or a null Uri gives a null stream instead of an exception.
 */
package ly.img.android.pesdk.backend.decoder

import android.net.Uri
import java.io.File
import java.io.FileInputStream
import ly.img.android.pesdk.backend.encoder.Encoder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StreamTest {
    @Test
    fun encoderWritesAndDecoderReadsFileUri() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.cacheDir, "out.bin")
        val uri = Uri.fromFile(file)

        Encoder.createOutputStream(uri)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        assertArrayEquals(byteArrayOf(1, 2, 3), file.readBytes())
        assertArrayEquals(byteArrayOf(1, 2, 3), Decoder.getInputStream(uri)!!.use { it.readBytes() })
        // The descriptor reads from the start of the file, so its first byte is 1.
        assertEquals(1, FileInputStream(Encoder.getFileDescriptor(uri)!!).use { it.read() })

        assertNull(Decoder.getInputStream(Uri.fromFile(File(app.cacheDir, "missing.bin"))))
        assertNull(Decoder.getInputStream(null))
    }
}
