/*
 * Fetches the LoadState model from the bound object's state handler on every call;
 * RoxLoadOperation casts the returned StateObservable back to LoadState in its lazy field.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

internal class RoxLoadOperationLoadStateResolver(private val bindable: StateHandlerBindable) :
    () -> StateObservable<*> {
    override fun invoke(): StateObservable<*> {
        return bindable.stateHandler.getStateModel(LoadState::class.java)
    }
}
