package ly.img.android.pesdk.backend.layer.base

import android.content.res.Resources
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import kotlin.reflect.KProperty
import ly.img.android.PESDK
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * Base class for a [GlLayer].
 * These layers all have [GlLayerBase.glSetup] and [GlLayerBase.render] in common.
 *
 * @property resources The [Resources] of the [ly.img.android.PESDK] object
 * @param stateHandler The stateHandler that holds all configurations
 */
abstract class GlLayerBase(stateHandler: StateHandler) : LayerBase(stateHandler) {

  /**
   * Safe boolean for internal usage to check if there is a preview attached to the renderer
   */
  protected val isHeadlessRenderer: Boolean by lazy { showState.currentPreviewDisplay == null }

  /**
   * Transformation from world to the screen
   */
  protected var imageToScreenUITransformation: Transformation = showState.obtainWorldTransformation()

  @Volatile
  private var renderIdle = true

  @Volatile
  private var hasBusyRedrawRequest = false

  /**
   * All created [SetupInit] instances, initialized later via [SetupInit.init].
   */
  protected val setupBlocks = mutableListOf<SetupInit<*>>()

  /**
   * Idle runnable to allow new rendering
   */
  private val postIdle = object : ThreadUtils.MainThreadRunnable() {
    // Synchronized with render(), so a request made while the flags change is not lost.
    override fun run() = synchronized(this@GlLayerBase) {
      renderIdle = true
      // The flag is cleared before render() so that a request made during that render is not lost.
      if (hasBusyRedrawRequest) {
        hasBusyRedrawRequest = false
        render()
      }
    }
  }

  val resources: Resources
    get() = PESDK.getAppResource()

  @WorkerThread
  abstract fun glSetup(): Boolean

  private var setupBlocksDone = false
  private var glSetupDone = false

  /**
   * Runs the [SetupInit] blocks on the first call and [glSetup] until it succeeds.
   * @return true once the layer is set up.
   */
  @WorkerThread
  protected fun glSetupIfNeeded(): Boolean {
    if (!setupBlocksDone) {
      setupBlocksDone = true
      setupBlocks.forEach { it.init() }
    }
    if (!glSetupDone) {
      glSetupDone = glSetup()
    }
    return glSetupDone
  }

  /**
   * Triggers a new rendering.
   * Requests made while a rendering is pending are deferred until the main thread has run [postIdle].
   */
  @AnyThread
  @Synchronized
  open fun render() {
    // Only one render is in flight at a time; renderIdle is cleared until postIdle runs on the
    // main thread.
    if (renderIdle) {
      renderIdle = false
      if (willDrawUi) {
        postInvalidateUi()
      }
      showState.callPreviewDirty()

      // postIdle runs after the work already queued on the main thread, which spaces out repeated
      // render calls.
      ThreadUtils.postToMainThread(postIdle)
    } else {
      // Later requests collapse into one flag, so any number of calls while busy cause just one
      // extra render.
      hasBusyRedrawRequest = true
    }
  }

  @MainThread
  @OnEvent("EditorShowState.TRANSFORMATION")
  open fun onWorldTransformationChanged(showState: EditorShowState) {
    // The obtained transformation is copied into the existing field and then recycled, so the
    // field object is never replaced.
    showState.obtainWorldTransformation().also {
      imageToScreenUITransformation.set(it)
      it.recycle()
    }
  }

  @MainThread
  override fun onMotionEvent(event: TransformedMotionEvent) {}

  override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
    return false
  }

  override fun isSelectable(): Boolean {
    return true
  }

  object UNINITIALIZED_VALUE

  /**
   * Holds a value that is initialized later by calling [init].
   */
  protected inner class SetupInit<T>(internal var initializer: (() -> T)) {

    /**
     * The value is initially the "UNINITIALIZED_VALUE"
     */
    private var _value: Any? = UNINITIALIZED_VALUE

    init {
      // Each instance registers itself when built, so it is in setupBlocks before init is called.
      setupBlocks.add(this)
    }

    /**
     * Get the value
     * @return The value of type [T]
     */
    @Suppress("UNCHECKED_CAST")
    val value: T
      get() = _value!! as T

    override fun toString(): String {
      return "$value"
    }

    /**
     * Initialize the value.
     */
    fun init() {
      // Calling init again runs the initializer again and replaces the value.
      _value = initializer()
    }

    /**
     *  For Kotlin delegates
     */
    @Suppress("NOTHING_TO_INLINE")
    inline operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value
  }
}
