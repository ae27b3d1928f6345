package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.CompositionPartUpdateListener
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.utils.ImpulseNanosecondClock

open class VideoState : ImglyState(), CompositionPartUpdateListener {

    private val loadState: LoadState by stateHandlerResolve<LoadState>()
    private val trimSettings: TrimSettings by stateHandlerResolve<TrimSettings>()

    private val previewPlayTimer = ImpulseNanosecondClock()

    var videoNotReady = true
        private set

    /**
     * The current selected clip
     */
    var selectedPart: CompositionPart? = null
        set(value) {
            // Assigning the same part again changes nothing, so it keeps notifying this state.
            if (field != value) {
                field?.removeListener(this)
                field = value
                value?.apply {
                    addListener(this@VideoState)
                    // Called directly so the clock range is narrowed to the new part before its
                    // time is set.
                    onCompositionPartTrimUpdated(this)
                    // A running clock is reset to zero, while a paused clock jumps to the start of
                    // the new part.
                    if (previewPlayTimer.running) {
                        previewPlayTimer.update(0)
                    } else {
                        previewPlayTimer.update(globalStartInNano)
                    }
                }

                // Clearing the selection restores the clock range to the trim window and resets
                // the time to zero.
                if (value == null) {
                    disableTemporaryRange()
                    previewPlayTimer.update(0)
                }

                dispatchEvent(Event.VIDEO_SELECTED)
            }
        }

    /**
     * This is the time to display the current preview time of the video if it is played back during edit.
     */
    val previewPlayTimeInNano: Long by previewPlayTimer::time

    /**
     * The current frame time of the ImgLy result video.
     * This range from [TrimSettings.startTimeInNanoseconds] until [TrimSettings.endTimeInNanoseconds]
     * (use it in a player to set the frame time).
     */
    val framePresentationTimeInNano: Long
        get() = resultFramePresentationTimeInNano + trimSettings.startTimeInNanoseconds

    /**
     * This is the frame time of the ImgLy result video, relative to the trim start of [TrimSettings].
     */
    var resultFramePresentationTimeInNano: Long = 0
        set(value) {

            // Listeners are only notified when the time actually changes.
            if (field != value) {
                field = value
                dispatchEvent(Event.PRESENTATION_TIME)
            }
        }

    var durationInNano: Long = -1
        get() {
            // Minus one means not yet known; the format info is fetched lazily and the value stays
            // minus one while no source or duration is available.
            if (field == -1L) {
                field = loadState.videoSource?.fetchFormatInfo()?.durationInNano ?: field
            }
            return field
        }

    private var playing = true

    private var minTimeInNano: Long = 0
    private var maxTimeInNano: Long = 0

    /**
     * Waiting for audio counts as paused even when playback was requested.
     */
    fun isPlaying() = playing && !waitForAudioBuffer

    @Volatile
    var hasNextFrame = true

    var inTrimMode = false
        private set

    var inSeekMode = false
        private set

    /**
     * Set this to any absolute player time to seek in a player.
     * This absolute player time starts with [TrimSettings.startTimeInNanoseconds]
     * until [TrimSettings.endTimeInNanoseconds].
     */
    var seekTimeInNano: Long = -1L
        set(value) {
            field = value
            // The preview clock jumps to the sought time at once, before the player confirms the
            // seek.
            previewPlayTimer.update(value)
            dispatchEvent(Event.REQUEST_SEEK)
        }

    /**
     * While true, the video counts as not playing and the preview clock is paused.
     */
    var waitForAudioBuffer = false
        set(value) {
            field = value
            updatePreviewPlayTimerState()
        }

    @OnEvent(LoadSettings.Event.SOURCE)
    protected fun onSourceChanged() {
        // Reset so the next read fetches the duration of the new source.
        durationInNano = -1L
        selectedPart = null
    }

    fun notifyVideoIsReadyToPlay() {
        // The preview clock is reset to zero only on the first ready notification; later ones just
        // dispatch the event again.
        if (videoNotReady) {
            updatePreviewTime(0)
            videoNotReady = false
        }
        dispatchEvent(Event.VIDEO_READY)
    }

    @JvmOverloads
    fun updatePreviewTime(time: Long, playing: Boolean = isPlaying()) {
        if (playing) {
            previewPlayTimer.start(time)
        } else {
            previewPlayTimer.pause(time)
        }
    }

    @JvmOverloads
    open fun startSeek(pauseVideo: Boolean = true, isTrim: Boolean = false) {
        // With pauseVideo false, only the preview clock is paused and playing stays true, so
        // stopSeek resumes playback.
        if (isPlaying()) {
            if (pauseVideo) stopVideo()
            else previewPlayTimer.pause()
        }

        inSeekMode = true
        inTrimMode = isTrim
        dispatchEvent(Event.SEEK_START)
    }

    open fun stopSeek() {
        inSeekMode = false
        inTrimMode = false
        updatePreviewPlayTimerState()
        dispatchEvent(Event.SEEK_STOP)
    }

    private fun updatePreviewPlayTimerState() {
        // The clock runs only while playing, not waiting for audio and not seeking.
        if (isPlaying() && !inSeekMode) {
            previewPlayTimer.start()
        } else {
            previewPlayTimer.pause()
        }
    }

    open fun startVideo() {
        playing = true
        updatePreviewPlayTimerState()
        dispatchEvent(Event.VIDEO_START)
    }

    open fun stopVideo() {
        playing = false
        updatePreviewPlayTimerState()
        dispatchEvent(Event.VIDEO_STOP)
    }

    open fun wantNextFrame() {
        dispatchEvent(Event.REQUEST_NEXT_FRAME)
    }

    private fun enableTemporaryRange(minTimeInNanoseconds: Long, maxTimeInNanoseconds: Long) {
        minTimeInNano = minTimeInNanoseconds
        maxTimeInNano = maxTimeInNanoseconds
        previewPlayTimer.setRange(minTimeInNanoseconds, maxTimeInNanoseconds)
    }

    private fun disableTemporaryRange() {
        minTimeInNano = 0
        // Minus one marks no active part range, which onVideoTrimLengthChanges tests for.
        maxTimeInNano = -1
        previewPlayTimer.setRange(
            trimSettings.startTimeInNanoseconds,
            trimSettings.endTimeInNanoseconds
        )
    }

    override fun onCompositionPartTrimUpdated(part: CompositionPart) {
        // The notifying part is ignored; the range always follows the currently selected part.
        val selectedPart = selectedPart ?: return
        enableTemporaryRange(
            selectedPart.globalStartInNano,
            selectedPart.globalEndInNano
        )
    }

    @OnEvent(
        TrimSettings.Event.START_TIME,
        TrimSettings.Event.END_TIME,
        TrimSettings.Event.MIN_TIME,
        TrimSettings.Event.MAX_TIME,
        LoadState.Event.SOURCE_INFO
    )
    protected fun onVideoTrimLengthChanges() {
        // A positive maxTimeInNano means a selected part's range is active; trim changes then must
        // not widen the clock past that part.
        if (maxTimeInNano <= 0) {
            previewPlayTimer.setRange(
                trimSettings.startTimeInNanoseconds,
                trimSettings.endTimeInNanoseconds
            )
        }
    }

    @OnEvent(EditorSaveState.Event.EXPORT_START)
    protected fun onStartExport() {
        updatePreviewTime(0)
        // Export renders from the beginning, so frame state returns to its start.
        hasNextFrame = true
        resultFramePresentationTimeInNano = 0
    }

    @ImglyEvents
    object Event {
        private const val CLASS = "VideoState"

        /**
         * The GL Thread should immediately bring the next Frame.
         */
        const val REQUEST_NEXT_FRAME = "$CLASS.REQUEST_NEXT_FRAME"

        /**
         * The GL Thread should brings the frame to the requested [VideoState.seekTimeInNano].
         */
        const val REQUEST_SEEK = "$CLASS.REQUEST_SEEK"

        /**
         * Brings a new presentation time to the render target.
         */
        const val PRESENTATION_TIME = "$CLASS.PRESENTATION_TIME"

        /**
         * The seek mode starts.
         */
        const val SEEK_START = "$CLASS.SEEK_START"

        /**
         * The seek mode stops.
         */
        const val SEEK_STOP = "$CLASS.SEEK_STOP"

        /**
         * Video should start playback.
         */
        const val VIDEO_START = "$CLASS.VIDEO_START"

        /**
         * Video should stop playback.
         */
        const val VIDEO_STOP = "$CLASS.VIDEO_STOP"

        /**
         * The selected clip has changed.
         */
        const val VIDEO_SELECTED = "$CLASS.VIDEO_SELECTED"

        /**
         * Notifies, that the Render engine has [notifyVideoIsReadyToPlay]
         */
        const val VIDEO_READY = "$CLASS.VIDEO_READY"
    }

    @Deprecated("Replaced by durationInNano", ReplaceWith("durationInNano"))
    val durationInNanoseconds: Long by this::durationInNano
    @Deprecated("Replaced by framePresentationTimeInNano", ReplaceWith("framePresentationTimeInNano"))
    val presentationTimeInNanoseconds: Long by this::framePresentationTimeInNano
    @Deprecated("Replaced by seekTimeInNano", ReplaceWith("seekTimeInNano"))
    var seekTimeInNanoseconds: Long by this::seekTimeInNano

}
