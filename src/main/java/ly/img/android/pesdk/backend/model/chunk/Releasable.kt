/*
 * Declares one method, release(), that implementing types must provide.
 */
package ly.img.android.pesdk.backend.model.chunk

interface Releasable {
    fun release()
}
