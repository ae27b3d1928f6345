package ly.img.android.pesdk.backend.layer.base

import android.graphics.Canvas
import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import androidx.annotation.Keep
import androidx.annotation.MainThread
import kotlin.jvm.JvmField
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.views.UIOverlayDrawer

/**
 * Base class for layers such as [GlLayer].
 * All these layers implements a few callback functions.
 *
 * @param stateHandler The stateHandler that holds all configurations
 */
abstract class LayerBase @Keep constructor(
    @get:AnyThread override var stateHandler: StateHandler
) : UIOverlayDrawer, LayerI,
    StateHandlerBindable {

  /**
   * Lazy, so the state model is looked up on first use rather than in the constructor.
   */
  protected val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }

  /**
   * Drawing on the UI should be implemented over [onDrawUI] function.
   * This flag tells whether this layer draws on the UI.
   */
  override var willDrawUi: Boolean = false

  /**
   * Flag that indicates, if this layer is attached.
   */
  @JvmField
  protected var isAttached = false

  /**
   * The density of the current [Resources] object
   */
  @JvmField
  protected var uiDensity = PESDK.getAppResource().displayMetrics.density

  /**
   * Flag that indicates, if this layer is on the UI enabled.
   */
  @JvmField
  protected var isEnabled = false

  @CallSuper
  @MainThread
  override fun onActivated() {
    isEnabled = true
  }

  @CallSuper
  @MainThread
  override fun onDeactivated() {
    isEnabled = false
  }

  /**
   * Trigger the update of the UI on next possible time
   */
  @AnyThread
  fun postInvalidateUi() {
    showState.triggerUiOverlayRedraw()
  }

  override fun onDrawUI(canvas: Canvas) {}

  override fun onSizeChanged(w: Int, h: Int) {}

  @CallSuper
  @Keep
  protected open fun onAttachedToUI(stateHandler: StateHandler) {}

  @CallSuper
  @Keep
  protected open fun onDetachedFromUI(stateHandler: StateHandler) {}

  @CallSuper
  override fun onAttached(): Boolean {
    // onAttached can be called repeatedly; only the first call after a detach registers the
    // listener, and the return value tells which case happened.
    return if (!isAttached) {
      isAttached = true
      onAttachedToUI(stateHandler)
      // The UI attach hook runs before event listening starts.
      stateHandler.registerSettingsEventListener(this)
      true
    } else {
      false
    }
  }

  @CallSuper
  override fun onDetached(): Boolean {
    return if (isAttached) {
      isAttached = false
      // The order is the reverse of onAttached: events stop before the UI detach hook runs.
      stateHandler.unregisterSettingsEventListener(this)
      onDetachedFromUI(stateHandler)
      true
    } else {
      false
    }
  }
}
