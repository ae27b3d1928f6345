// Stand-in for the GPU renderer (draws nothing).
package ly.img.android.opengl.canvas

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KProperty

/**
 * Base of everything that holds GL resources. Releasing is idempotent until the object is rebound.
 */
abstract class GlObject {
    private val released = AtomicBoolean(false)

    protected abstract fun onRelease()

    open fun onRebound() {
        released.set(false)
    }

    fun releaseGlContext() {
        // The flag is set before onRelease, so a release that reaches back here does not recurse.
        if (released.compareAndSet(false, true)) {
            onRelease()
        }
    }

    /**
     * Delegate holding one value that belongs to the GL context.
     */
    class GlContextBound<T>(init: () -> T) {
        private var value: T = init()

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            this.value = value
        }
    }
}
