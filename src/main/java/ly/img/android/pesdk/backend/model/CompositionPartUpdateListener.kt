/*
 * Told by CompositionPart.trim each time a clip's window actually changes.
 */
package ly.img.android.pesdk.backend.model

interface CompositionPartUpdateListener {
    fun onCompositionPartTrimUpdated(part: CompositionPart)
}
