/*
 * Builds lazy delegates that fetch a state model of the reified type on first access, from a bound
 * handler, a context's handler or the observable itself.
 */
package ly.img.android.pesdk.backend.model.state.manager

/**
 * The handler is read only on first access, so it must be bound before the value is used.
 */
inline fun <reified T : StateObservable<*>> StateHandlerBindable.stateHandlerResolve()
        = lazy { stateHandler.getStateModel(T::class.java) }

/**
 * A non-null settings argument is returned as is, and the handler is never asked.
 */
inline fun <reified T : StateObservable<*>> StateHandlerBindable.stateHandlerResolve(settings: T?)
        = lazy { settings ?: stateHandler.getStateModel(T::class.java) }

inline fun <reified T : StateObservable<*>> StateObservable<*>.stateHandlerResolve()
        = lazy { getStateModel(T::class.java) }

inline fun <reified T : StateObservable<*>> StateObservable<*>.stateHandlerResolve(settings: T?)
        = lazy { settings ?: getStateModel(T::class.java) }

inline fun <reified T : StateObservable<*>> StateHandlerContext.stateHandlerResolve()
        = lazy { stateHandler.getStateModel(T::class.java) }
