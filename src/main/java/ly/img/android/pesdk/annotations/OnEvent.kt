package ly.img.android.pesdk.annotations

/**
 * Marks a handler for the named events. The `$<Class>_EventAccessor` files carry the wiring:
 * [ignoreReverts] skips revert calls and [doInitCall] = false leaves the init call empty.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class OnEvent(
    vararg val value: String,
    val ignoreReverts: Boolean = false,
    val doInitCall: Boolean = true
)
