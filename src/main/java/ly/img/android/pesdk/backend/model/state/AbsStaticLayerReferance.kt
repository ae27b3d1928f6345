package ly.img.android.pesdk.backend.model.state

/**
 * Marks a reference to a layer that is not kept in the layer list.
 */
interface AbsStaticLayerReferance
