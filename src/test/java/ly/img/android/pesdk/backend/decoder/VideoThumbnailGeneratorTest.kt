/*
 * Drives VideoThumbnailGenerator against a fake AVC track registered with Robolectric's
 * ShadowMediaExtractor. The first test shows that callbacks run on the thread named "video
 * decoder". Holding one callback there lets later requests queue. Two queued requests for the same
 * time are both answered with a single bitmap sized to the larger of each side. The second test
 * shows that a capture bounded by 640x640 keeps the video's aspect, and that release ends the
 * decoder thread.
 */
package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.media.MediaFormat
import android.net.Uri
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import ly.img.android.pesdk.backend.decoder.video.GlVideoCaptureBitmapFunction
import ly.img.android.pesdk.backend.decoder.video.VideoThumbnailGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoThumbnailGeneratorTest {
    /**
     * One callback's payload and bitmap, with the name of the thread the callback ran on.
     */
    private class Answer(val payload: Long, val bitmap: Bitmap, val thread: String)

    @Test(timeout = 60_000)
    fun requestsReachTheirCallbacks() {
        val app = RuntimeEnvironment.getApplication()
        val uri = Uri.parse("file:///sdcard/clip.mp4")
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri, null), format, ByteArray(16))
        val source = VideoSource.create(uri)

        val generator = VideoThumbnailGenerator.acquire()
        val answers = LinkedBlockingQueue<Answer>()
        val gate = CountDownLatch(1)
        generator.requestThumbnail(source, 0L, 16, 8, payload = 1) {
            answers.put(Answer(payload, result, Thread.currentThread().name))
            // Blocking here keeps requests 2 and 3 waiting together, so the generator sees both at
            // once.
            gate.await() // holds the decoder thread while the next two requests queue up
        }
        val first = answers.poll(20, TimeUnit.SECONDS)!!
        /**
         * The payload comes back as a Long, hence 1L.
         */
        assertEquals(listOf<Any>(1L, 16, 8, "video decoder"), listOf(first.payload, first.bitmap.width, first.bitmap.height, first.thread))

        // Two requests for the same time: both are answered, with one bitmap of the larger size.
        val time = 2_000_000_000L
        generator.requestThumbnail(source, time, 64, 32, payload = 2) { answers.put(Answer(payload, result, "")) }
        generator.requestThumbnail(source, time, 48, 48, payload = 3) { answers.put(Answer(payload, result, "")) }
        gate.countDown()
        val pair = listOf(answers.poll(20, TimeUnit.SECONDS)!!, answers.poll(20, TimeUnit.SECONDS)!!)
        assertEquals(setOf(2L, 3L), pair.map { it.payload }.toSet())
        /**
         * Each side is the larger of the two requests: width max(64, 48) = 64 and height max(32,
         * 48) = 48.
         */
        pair.forEach { assertEquals(64 to 48, it.bitmap.width to it.bitmap.height) }
        generator.release()
    }

    @Test(timeout = 60_000)
    fun captureFitsTheBoundAndReleaseEndsTheThread() {
        val uri = Uri.parse("file:///sdcard/wide.mp4")
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri, null), format, ByteArray(16))
        val decoderThreads = { Thread.getAllStackTraces().keys.filter { it.name == "video decoder" }.toSet() }
        val before = decoderThreads()

        val generator = VideoThumbnailGenerator.acquire()
        // Taking the difference with the earlier snapshot leaves out decoder threads from other
        // tests, and single() demands that acquire started exactly one.
        val thread = (decoderThreads() - before).single()
        val capture = generator.GlVideoCapture().apply { ensureSource(VideoSource.create(uri)) }
        val bitmap = GlVideoCaptureBitmapFunction(capture, 640, 640)()!!
        // 1920x1080 fitted into 640x640 scales by a third, which gives 640x360.
        assertEquals(640 to 360, bitmap.width to bitmap.height)

        generator.release()
        thread.join(10_000)
        assertFalse(thread.isAlive)
    }
}
