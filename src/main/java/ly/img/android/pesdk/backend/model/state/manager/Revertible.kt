package ly.img.android.pesdk.backend.model.state.manager

/** A value that snapshots and restores itself (strategy REVERTIBLE_INTERFACE). */
interface Revertible {
    /** @return a Parcelable or Serializable snapshot. */
    fun createSaveState(): Any?

    fun revertState(saveState: Any?)
}
