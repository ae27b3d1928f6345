/*
 * Looks up the TransformSettings state model from the bound object's state handler each time it is
 * invoked, and returns it as a plain StateObservable for callers to cast.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

internal class RoxLayerCombineOperationTransformSettingsStateResolver(private val bindable: StateHandlerBindable) :
    () -> StateObservable<*> {
    override fun invoke(): StateObservable<*> {
        return bindable.stateHandler.getStateModel(TransformSettings::class.java)
    }
}
