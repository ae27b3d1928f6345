package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import ly.img.android.IMGLYProduct

/**
 * Base of every state model. Once bound to a [StateHandler] it sends its events there and
 * resolves the other models through it.
 */
abstract class StateObservable<E : Enum<*>> {

    /** Placeholder event enum for models that name their events with string constants. */
    enum class NoEvent

    @JvmField
    protected var isConfigObject: Boolean = false

    /**
     * Volatile because binding and the reads in dispatchEvent and getStateModel may happen on
     * different threads.
     */
    @Volatile
    private var boundHandler: StateHandler? = null

    constructor()

    @Deprecated("Events are named by string constants")
    constructor(@Suppress("UNUSED_PARAMETER") eventEnum: Class<*>)

    constructor(parcel: Parcel?) {
        if (parcel != null) {
            // Subclasses read their own data after this byte, which matches writeToParcel calling
            // super first.
            isConfigObject = parcel.readByte().toInt() != 0
        }
    }

    protected open fun onBind(stateHandler: StateHandler) {
        // Overrides must call super, or events are dropped and lookups throw.
        boundHandler = stateHandler
    }

    /** Called by the handler that made this model. */
    internal fun bindTo(stateHandler: StateHandler) = onBind(stateHandler)

    open fun isFrozen(): Boolean = false

    /** Mirrors the Parcel constructor. */
    open fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByte(if (isConfigObject) 1 else 0)
    }

    protected open fun dispatchEvent(event: String, isRevert: Boolean) {
        // Events of an unbound model are dropped.
        boundHandler?.dispatchEvent(event, isRevert)
    }

    protected open fun dispatchEvent(event: String) {
        dispatchEvent(event, false)
    }

    fun <T : StateObservable<*>> getStateModel(c: Class<T>): T =
        (boundHandler ?: throw StateUnboundedException()).getStateModel(c)

    /** The product of the bound handler. */
    val product: IMGLYProduct
        get() = (boundHandler ?: throw StateUnboundedException()).product

    class StateUnboundedException :
        RuntimeException("This model is not bound to a StateHandler yet")
}
