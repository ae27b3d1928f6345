/*
 * Gives implementers a settable state handler that bindStateHandler assigns.
 */
package ly.img.android.pesdk.backend.model.state.manager

interface StateHandlerBindable {
    var stateHandler: StateHandler

    fun bindStateHandler(stateHandler: StateHandler) {
        this.stateHandler = stateHandler
    }
}
