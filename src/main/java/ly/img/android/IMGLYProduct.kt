package ly.img.android

import java.util.concurrent.atomic.AtomicInteger

enum class IMGLYProduct {
    /** Image editor. */
    PESDK,

    /** Video editor. */
    VESDK;

    /**
     * Each enum constant has its own counter. It is atomic, so saves from several threads are all
     * counted.
     */
    private val savedEdits = AtomicInteger(0)

    /** Number of edits saved with this product since start-up. */
    val savedEditCount: Int
        get() = savedEdits.get()

    /** No licence is held here, so every product draws the watermark. */
    fun hasWatermark(): Boolean = true

    /** Records a saved edit. */
    fun saveEdit() {
        savedEdits.incrementAndGet()
    }
}
