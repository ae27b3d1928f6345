/*
 * Adapts a StateHandlerBindable into a zero-argument function that returns its EditorSaveState
 * model.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

class RoxSaverJpegEditorSaveStateResolver(
  private val stateHandlerBindable: StateHandlerBindable
) : () -> StateObservable<*> {
  /**
   * The handler is read at each call rather than at construction, so it reflects the bindable's
   * current handler.
   */
  override fun invoke(): StateObservable<*> = stateHandlerBindable.stateHandler
    .getStateModel(EditorSaveState::class.java)
}
