package ly.img.android.pesdk.backend.model.constant

/**
 * How a settings field is saved for undo and restored on revert.
 */
enum class RevertStrategy {
    /**
     * LoadSettings.source uses this, so a revert leaves the source unchanged.
     */
    NONE,
    PRIMITIVE,
    CLONE_REVERT,
    SETTINGS_LIST_REVERT,
    REVERTIBLE_INTERFACE
}
