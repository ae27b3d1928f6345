/*
 * Keeps one process-wide Context; initSDK must run before any getter, which otherwise throws
 * IllegalStateException.
 */
package ly.img.android

import android.content.Context
import android.content.res.Resources

/**
 * Holds the application Context. The host sets it at start-up with [initSDK].
 */
object IMGLY {
    @Volatile
    private var context: Context? = null

    @JvmStatic
    fun initSDK(context: Context) {
        // Stores the application context, or the given one if it has none.
        this.context = context.applicationContext ?: context
    }

    @JvmStatic
    fun getAppContext(): Context =
        context ?: throw IllegalStateException("IMGLY.initSDK(context) has not been called")

    @JvmStatic
    fun getAppResource(): Resources = getAppContext().resources

    /**
     * JvmName keeps this getter from clashing with getAppContext() on the JVM.
     */
    @get:JvmName("appContextValue")
    val appContext: Context
        get() = getAppContext()

    @get:JvmName("appResourceValue")
    val appResource: Resources
        get() = getAppResource()
}
