package ly.img.android.pesdk.backend.model.state.manager

/** A Context (e.g. the editor activity) that owns a StateHandler. */
interface StateHandlerContext {
    /**
     * findInViewContext returns this handler for views whose Context is, or wraps, this one.
     */
    val stateHandler: StateHandler
}
