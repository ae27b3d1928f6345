package ly.img.android.pesdk.backend.model.state.manager

/**
 * Wraps a snapshot value that is not parcelled: only the class is written, so after a round
 * trip the value comes back as [Empty].
 */
sealed class NonPersistentWrapper {
    /**
     * Means no value: restore skips it and the constructor uses the initial value.
     */
    object Empty : NonPersistentWrapper()

    data class Value(val value: Any?) : NonPersistentWrapper()
}
