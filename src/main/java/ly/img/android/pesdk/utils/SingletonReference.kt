package ly.img.android.pesdk.utils

/**
 * A lazily built, reference-counted value: [acquire] adds a user, [destroy] removes one and
 * releases the value when none is left.
 */
class SingletonReference<T>(
        private val release: (T.() -> Unit)? = null,
        private val factory: () -> T
) {
    constructor(onConstructing: () -> T) : this(null, onConstructing)

    private var instance: T? = null
    private var count = 0

    /** The value, built on first read. */
    val value: T?
        @Synchronized get() = instance ?: factory().also { instance = it }

    @Synchronized
    fun acquire() {
        count++
    }

    @Synchronized
    fun destroy() {
        // More destroy than acquire calls keep the count at zero rather than going negative.
        if (--count <= 0) {
            count = 0
            forceDestroy()
        }
    }

    /** Releases the value now, whoever still uses it; the next read builds a new one. */
    @Synchronized
    fun forceDestroy() {
        val old = instance ?: return
        // Cleared before release runs, so a read from inside release builds a new value.
        instance = null
        release?.invoke(old)
    }
}
