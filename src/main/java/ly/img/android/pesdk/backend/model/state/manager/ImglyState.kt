package ly.img.android.pesdk.backend.model.state.manager

/** Base of the runtime states, which are not reverted. */
open class ImglyState : StateObservable<StateObservable.NoEvent>()
