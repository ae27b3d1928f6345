package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.operator.rox.models.RequestI
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.models.ResultI
import ly.img.android.pesdk.backend.operator.rox.models.SourceResultI

/**
 * Base of the operations that render with GL: [glSetup] is retried until it succeeds, and the
 * texture returned by [doOperation] becomes the result.
 */
abstract class RoxGlOperation : RoxOperation() {

    private var glSetupDone = false
    private var setupRetryDue = false

    private var currentResult: ResultI? = null

    /** Sets up the GL resources; false means it is tried again on the next render. */
    open fun glSetup(): Boolean = true

    abstract fun doOperation(requested: Requested): GlTexture?

    /** Marks the result of the running [doOperation] as incomplete. */
    protected fun flagAsIncomplete() {
        currentResult?.isComplete = false
    }

    final override fun setup() {
        // A failed setup is retried from the second render after this, because only a render sets
        // the retry flag.
        glSetupDone = glSetup()
        setupRetryDue = false
    }

    final override fun doOperation(requested: Requested, result: ResultI) {
        if (!glSetupDone && setupRetryDue) glSetupDone = glSetup()
        setupRetryDue = true
        // Lets flagAsIncomplete reach the result during doOperation. It is cleared even if
        // doOperation throws.
        currentResult = result
        try {
            // A null texture leaves the result unset.
            doOperation(requested)?.let { result.setResult(it) }
        } finally {
            currentResult = null
        }
        // An unfinished setup or result is rendered again instead of being taken from the cache.
        if (!glSetupDone || !result.isComplete) isDirty = true
    }

    /**
     * Always dirty while setup has not succeeded.
     */
    override fun isDirtyFor(requested: Requested) = !glSetupDone || super.isDirtyFor(requested)

    /** An incomplete source makes the result of this operation incomplete too. */
    override fun requestSourceAnswer(requestI: RequestI): SourceResultI =
        super.requestSourceAnswer(requestI).also { if (!it.isComplete) flagAsIncomplete() }

    override fun onRelease() {
        super.onRelease()
        // After release the operation counts as not set up, so it is dirty and setup is tried
        // again.
        glSetupDone = false
    }
}
