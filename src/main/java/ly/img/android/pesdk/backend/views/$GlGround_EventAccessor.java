/*
 * Wires GlGround to editor events through two static maps. Synchronous handlers cover pause,
 * resume, background color, layer attachment, source loading and forced preview rendering.
 * Main-thread handlers cover transformation, stage overlap, preview-ready and UI overlay updates.
 * initCall replays every subscription except PAUSE and RESUME at setup: it runs the synchronous
 * effects on the calling thread and posts the main-thread ones through
 * ThreadUtils.runOnMainThread.
 */
package ly.img.android.pesdk.backend.views;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $GlGround_EventAccessor implements EventAccessorInterface {
  private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
  private static final HashMap<String, Call> mainThreadCalls;
  private static final HashMap<String, Call> workerThreadCalls;
  private static Call initCall;

  @Override
  @NonNull
  public Map<String, Call> getSynchronyCalls() {
    return synchronyCalls;
  }

  @Override
  @NonNull
  public Map<String, Call> getMainThreadCalls() {
    return mainThreadCalls;
  }

  @Override
  @NonNull
  public Map<String, Call> getWorkerThreadCalls() {
    return workerThreadCalls;
  }

  @Override
  @NonNull
  public Call getInitCall() {
    return initCall;
  }

  static {
    synchronyCalls.put("EditorShowState.PAUSE", (eventSetInterface, rawObject, isRevert) -> {
      GlGround object = (GlGround) rawObject;
      // Reverted PAUSE and RESUME events return early, so undoing either never calls onPauseEvent2
      // or onResumeEvent2. The other handlers run the same way for forward and reverted events.
      if (isRevert) {
        return;
      }
      object.onPauseEvent2();
    });

    synchronyCalls.put("EditorShowState.PREVIEW_DIRTY", (eventSetInterface, rawObject, isRevert) -> {
      GlGround object = (GlGround) rawObject;
      object.previewForceRendering();
    });

    synchronyCalls.put("EditorShowState.RESUME", (eventSetInterface, rawObject, isRevert) -> {
      GlGround object = (GlGround) rawObject;
      if (isRevert) {
        return;
      }
      object.onResumeEvent2();
    });

    synchronyCalls.put("EditorShowState.TRANSFORMATION", (eventSetInterface, rawObject, isRevert) -> {
      GlGround object = (GlGround) rawObject;
      object.previewForceRendering();
    });

    synchronyCalls.put("LayerListSettings.BACKGROUND_COLOR", (eventSetInterface, rawObject, isRevert) -> {
      GlGround object = (GlGround) rawObject;
      // The handler is not given a color value; it fetches the LayerListSettings model from the
      // event set and passes it on.
      object.onSetBackgroundColor$pesdk_backend_core_release(eventSetInterface.getStateModel(LayerListSettings.class));
    });

    synchronyCalls.put("LayerListSettings.LAYER_LIST", (eventSetInterface, rawObject, isRevert) -> {
      GlGround object = (GlGround) rawObject;
      // onAttachLayer runs first, so the forced render that follows happens after the layer list
      // has been handled.
      object.onAttachLayer$pesdk_backend_core_release();
      object.previewForceRendering();
    });

    synchronyCalls.put("LayerListSettings.PREVIEW_DIRTY", (eventSetInterface, rawObject, isRevert) -> {
      GlGround object = (GlGround) rawObject;
      object.previewForceRendering();
    });

    synchronyCalls.put("LoadState.SOURCE_INFO", (eventSetInterface, rawObject, isRevert) -> {
      GlGround object = (GlGround) rawObject;
      object.onSourceLoaded(eventSetInterface.getStateModel(LoadState.class));
    });

    synchronyCalls.put("TransformSettings.CROP_RECT_TRANSLATE", (eventSetInterface, rawObject, isRevert) -> {
      GlGround object = (GlGround) rawObject;
      object.previewForceRendering();
    });

    mainThreadCalls = new HashMap<String, Call>();
    mainThreadCalls.put("EditorShowState.PREVIEW_IS_READY", (eventSetInterface, rawObject, isRevert) -> {
      GlGround object = (GlGround) rawObject;
      object.onPreviewRendered();
    });

    mainThreadCalls.put("EditorShowState.STAGE_OVERLAP", (eventSetInterface, rawObject, isRevert) -> {
      GlGround object = (GlGround) rawObject;
      object.updateStageOverlap();
    });

    // TRANSFORMATION is also registered in the synchronous map, so one event with this name calls
    // both previewForceRendering and onTransformationChanges.
    mainThreadCalls.put("EditorShowState.TRANSFORMATION", (eventSetInterface, rawObject, isRevert) -> {
      GlGround object = (GlGround) rawObject;
      object.onTransformationChanges(eventSetInterface.getStateModel(EditorShowState.class));
    });

    mainThreadCalls.put("EditorShowState.UI_OVERLAY_INVALID", (eventSetInterface, rawObject, isRevert) -> {
      GlGround object = (GlGround) rawObject;
      object.invalidate();
    });

    workerThreadCalls = new HashMap<String, Call>();

    // Main-thread handlers are posted to the main thread when replayed at init time
    initCall = (eventSetInterface, rawObject, isRevert) -> {
      GlGround object = (GlGround) rawObject;
      // Each check replays one handler only if hasInitCall reports its event. The direct calls
      // happen in the order written here, while the posted runnables run later on the main thread.
      if (eventSetInterface.hasInitCall("EditorShowState.UI_OVERLAY_INVALID")) {
        // The runnable captures the effectively final local object, so it can still reach GlGround
        // after initCall has returned.
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
          @Override
          public void run() {
            object.invalidate();
          }
        });
      }
      if (eventSetInterface.hasInitCall("LayerListSettings.BACKGROUND_COLOR")) {
        object.onSetBackgroundColor$pesdk_backend_core_release(eventSetInterface.getStateModel(LayerListSettings.class));
      }
      if (eventSetInterface.hasInitCall("LoadState.SOURCE_INFO")) {
        object.onSourceLoaded(eventSetInterface.getStateModel(LoadState.class));
      }
      if (eventSetInterface.hasInitCall("EditorShowState.TRANSFORMATION")) {
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
          @Override
          public void run() {
            object.onTransformationChanges(eventSetInterface.getStateModel(EditorShowState.class));
          }
        });
      }
      if (eventSetInterface.hasInitCall("LayerListSettings.LAYER_LIST")) {
        // At setup, attaching and rendering are split: onAttachLayer runs here and
        // previewForceRendering comes from the combined check below. This keeps the
        // attach-before-render order of the LAYER_LIST handler.
        object.onAttachLayer$pesdk_backend_core_release();
      }
      if (eventSetInterface.hasInitCall("EditorShowState.STAGE_OVERLAP")) {
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
          @Override
          public void run() {
            object.updateStageOverlap();
          }
        });
      }
      // Five events all lead to previewForceRendering, so they are ORed and rendering is forced
      // once, however many are reported. A TRANSFORMATION init call therefore forces rendering
      // here and also posts onTransformationChanges above.
      if (eventSetInterface.hasInitCall("EditorShowState.TRANSFORMATION")
          || eventSetInterface.hasInitCall("EditorShowState.PREVIEW_DIRTY")
          || eventSetInterface.hasInitCall("LayerListSettings.LAYER_LIST")
          || eventSetInterface.hasInitCall("LayerListSettings.PREVIEW_DIRTY")
          || eventSetInterface.hasInitCall("TransformSettings.CROP_RECT_TRANSLATE")) {
        object.previewForceRendering();
      }
      // onPreviewRendered is replayed only when PREVIEW_IS_READY is reported, whether or not
      // rendering was forced just above.
      if (eventSetInterface.hasInitCall("EditorShowState.PREVIEW_IS_READY")) {
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
          @Override
          public void run() {
            object.onPreviewRendered();
          }
        });
      }
    };
  }
}
