/*
 * Wraps a StateHandlerBindable as a no-argument function that looks up the ColorPipetteState model
 * from the bindable's state handler when called.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/**
 * Resolves the color pipette state from a state handler
 *
 * @suppress
 */
class StateHandlerResolveColorPipetteState(
    private val bindable: StateHandlerBindable
) : () -> StateObservable<*> {
    /**
     * The state handler is read at call time, not at construction, so the lookup uses whichever
     * handler the bindable holds then.
     */
    override fun invoke(): StateObservable<*> {
        return bindable.stateHandler.getStateModel(ColorPipetteState::class.java)
    }
}
