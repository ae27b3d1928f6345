package ly.img.android.pesdk.backend.model.constant

/**
 * Output format of an image export.
 */
enum class ExportFormat {
    /**
     * The default when the output name does not end in ".png".
     */
    IMAGE_JPEG,
    IMAGE_PNG
}
