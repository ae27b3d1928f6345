package ly.img.android.pesdk.backend.decoder.vector

import android.content.Context
import android.graphics.Canvas

import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable

/**
 * This class is used to wrap Android Canvas interaction into a decodable
 *
 * If you have a Proguard enabled and get Errors like
 * "..., this could be a Proguard/R8 Issue"
 * The constructor for this class must be keep.
 * Like this lines added in your proguard rules:
 *
 * ``-keep class package.path.for.your.class { <init>(); }``
 * Insert the package path of this class.
 *
 * OR simply keep the constructor:
 * ``-keep class package.path.for.your.class {
 *        *** <init>(...);
 *     }``
 */
abstract class CanvasDecoderDrawable(val context: Context? = null ) : StateHandlerBindable {
    /**
     * Assigned only when a context is given and lookup succeeds; reading it otherwise throws.
     */
    override lateinit var stateHandler: StateHandler

    init {
        @Suppress("LeakingThis")
        try {
            if (context != null) {
                // Lookup errors are only printed, leaving stateHandler unset.
                stateHandler = StateHandler.findInViewContext(context)
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Resolved on first use, so stateHandler has to be set by then.
     */
    protected val assets: AssetConfig by lazy {
        stateHandler.getStateModel(AssetConfig::class.java)
    }

    /**
     * Return the size of the content.
     * Calculate the size of contents.
     *
     * This should be implemented because it is the base for your further drawing coordinates.
     */
    abstract fun calculateSize(): ImageSize


    /**
     * The size which this rendable rendens.
     * This must initial set an can't change over time. But you can change it for the next initialisation.
     * This is the anchor for that decoder.
     * Application developer can also scale up/down the elements.
     * The rendered size can be bigger or down scaled.
     * e.g. If you render a Vectordrawable, then the max pixel for exact this decoder is the size
     * of you vector drawable. But you want render it into 2048x2048 because you know that you scale this elements.
     * SO if you need pixel perfect synchronisation. You must anchor to an initial size.
     */
    val size: ImageSize by lazy { this.calculateSize() }

    /**
     * This method sets the content of the canvas and draw it on that.
     */
    abstract fun draw(canvas: Canvas)
}
