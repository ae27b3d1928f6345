package ly.img.android.pesdk.utils

object Trace {
    /** The whole stack of the calling thread, one frame per line. */
    @JvmStatic
    fun stackAll(): String = Throwable().stackTrace.drop(1).joinToString("\n") { "\tat $it" }
}
