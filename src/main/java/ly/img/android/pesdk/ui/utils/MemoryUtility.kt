package ly.img.android.pesdk.ui.utils

object MemoryUtility {
    /** Bytes the heap can still grow by: the maximum heap minus what is in use. */
    @JvmStatic
    fun getMaxFreeMemory(): Long {
        val runtime = Runtime.getRuntime()
        // For example, max 512 MB, total 200 MB and free 50 MB: 150 MB in use, so 362 MB are
        // returned.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
    }
}
