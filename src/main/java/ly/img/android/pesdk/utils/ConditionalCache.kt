package ly.img.android.pesdk.utils

/**
 * Holds one value, built on demand, until [release].
 */
class ConditionalCache<T>(private val onRelease: ((T) -> Unit)? = null) {
    @PublishedApi
    internal var value: T? = null

    /**
     * create runs only while no value is held; later calls return the held value.
     */
    inline fun useOrCreate(create: () -> T): T = value ?: create().also { value = it }

    /** Drops the value before [onRelease] runs, so a release from inside it does nothing. */
    fun release() {
        val old = value ?: return
        value = null
        onRelease?.invoke(old)
    }
}
