package ly.img.android.pesdk.utils

/**
 * A clock in nanoseconds that advances with real time while running and stays within the range
 * set by [setRange]. A range whose max is not above its min has no upper bound.
 */
class ImpulseNanosecondClock {
    @Volatile
    var running = false
        private set

    private var baseTime = 0L
    private var baseNanoTime = System.nanoTime()
    private var minTime = 0L
    /**
     * With min 0 and max -1, max is not above min, so the default range has no upper bound.
     */
    private var maxTime = -1L

    val time: Long
        @Synchronized get() = clamp(
            if (running) baseTime + (System.nanoTime() - baseNanoTime) else baseTime
        )

    private fun clamp(value: Long): Long = when {
        value < minTime -> minTime
        // The upper bound applies only when max is above min.
        maxTime > minTime && value > maxTime -> maxTime
        else -> value
    }

    /** Sets the time to [time] (clamped into the range); keeps running or paused as it was. */
    @Synchronized
    fun update(time: Long) {
        baseTime = clamp(time)
        // Elapsed time counts from this moment, so the clock continues from the new time.
        baseNanoTime = System.nanoTime()
    }

    @Synchronized
    fun start(time: Long) {
        update(time)
        running = true
    }

    /** Continues from the current time. */
    @Synchronized
    fun start() {
        // The current time is read while still paused, so starting does not jump.
        if (!running) start(time)
    }

    @Synchronized
    fun pause(time: Long) {
        update(time)
        running = false
    }

    /** Stops at the current time. */
    @Synchronized
    fun pause() {
        if (running) pause(time)
    }

    /** Sets the range and moves the current time into it. */
    @Synchronized
    fun setRange(min: Long, max: Long) {
        // Read before the range changes, then clamped into the new one.
        val current = time
        minTime = min
        maxTime = max
        update(current)
    }
}
