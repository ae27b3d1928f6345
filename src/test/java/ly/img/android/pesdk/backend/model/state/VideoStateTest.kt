/*
 * VideoState keeps the preview play time inside the TrimSettings range. Seeks are clamped to that
 * range, and the clock advances only while playing. startSeek pauses the clock, and starting an
 * export resets it to the trim start. Each step raises its VideoState event in order. The second
 * test shows that trimming a CompositionPart after it was selected twice still clamps the clock to
 * the part's new end.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoStateTest {
    private val second = 1_000_000_000L

    @Test
    fun playAndSeekStayInTrimRange() {
        val handler = StateHandler(RuntimeEnvironment.getApplication(), IMGLYProduct.VESDK)
        val events = ArrayList<String>()
        handler.addCallback(object : StateHandler.EventCallback {
            override fun onStateChanged(event: String, isRevert: Boolean) {
                events.add(event)
            }
        })
        val videoState = handler.getStateModel(VideoState::class.java)
        handler.getStateModel(TrimSettings::class.java).apply {
            // A trim range of 1 s to 3 s is what the seeks below are clamped to.
            startTimeInNanoseconds = 1 * second
            endTimeInNanoseconds = 3 * second
        }

        videoState.seekTimeInNano = 5 * second
        // A seek to 5 s lands on the 3 s trim end, and a seek to 0 lands on the 1 s trim start.
        assertEquals(3 * second, videoState.previewPlayTimeInNano)
        videoState.seekTimeInNano = 0
        assertEquals(1 * second, videoState.previewPlayTimeInNano)

        videoState.stopVideo()
        assertFalse(videoState.isPlaying())
        videoState.startVideo()
        assertTrue(videoState.isPlaying())
        Thread.sleep(20)
        // After 20 ms of playing, the time has moved past the start and not beyond the trim end.
        assertTrue(videoState.previewPlayTimeInNano in (1 * second + 1)..(3 * second))

        videoState.startSeek()
        assertFalse(videoState.isPlaying())
        val paused = videoState.previewPlayTimeInNano
        Thread.sleep(20)
        // startSeek stops playback, so the clock no longer moves.
        assertEquals(paused, videoState.previewPlayTimeInNano)

        // An export restarts from the trim start.
        handler.getStateModel(EditorSaveState::class.java).startExport(null)
        // Starting an export puts the clock back on the 1 s trim start.
        assertEquals(1 * second, videoState.previewPlayTimeInNano)
        // Two clamped seeks, a stop, a start, then the stop and SEEK_START from startSeek. The
        // export adds no VideoState event of these kinds.
        assertEquals(
            listOf("REQUEST_SEEK", "REQUEST_SEEK", "VIDEO_STOP", "VIDEO_START", "VIDEO_STOP", "SEEK_START"),
            events.filter { it.startsWith("VideoState.") }.map { it.substringAfter('.') }
        )
    }

    @Test
    fun aPartSelectedAgainStillNarrowsTheClockWhenTrimmed() {
        val videoState = StateHandler(RuntimeEnvironment.getApplication(), IMGLYProduct.VESDK)
            .getStateModel(VideoState::class.java)
        val part = CompositionPart(1 * second, 3 * second)
        // The same part is selected a second time and then trimmed to 2 s to 4 s.
        videoState.selectedPart = part
        videoState.selectedPart = part
        part.trim(2 * second, 4 * second)
        videoState.seekTimeInNano = 5 * second
        // A 5 s seek clamps to the part's new 4 s end, so the clock follows the trim made after
        // selection.
        assertEquals(4 * second, videoState.previewPlayTimeInNano)
    }
}
