/*
 * Fetches the EditorSaveState model from the bound object's state handler on every call;
 * RoxLoadOperation casts the returned StateObservable back to EditorSaveState in its lazy field.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

internal class RoxLoadOperationEditorSaveStateResolver(private val bindable: StateHandlerBindable) :
    () -> StateObservable<*> {
    override fun invoke(): StateObservable<*> {
        return bindable.stateHandler.getStateModel(EditorSaveState::class.java)
    }
}
