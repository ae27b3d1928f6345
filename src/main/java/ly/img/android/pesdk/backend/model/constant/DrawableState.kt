package ly.img.android.pesdk.backend.model.constant

/**
 * An Android drawable state set (e.g. android.R.attr.state_pressed) to render a drawable in.
 */
class DrawableState(vararg val stateSet: Int)
