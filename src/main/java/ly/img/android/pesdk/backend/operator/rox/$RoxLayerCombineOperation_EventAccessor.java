/*
 * Routes five editor events to RoxLayerCombineOperation, and each handler only calls flagAsDirty
 * on the operation passed in as rawObject. The handlers sit in static maps keyed by "Owner.EVENT"
 * strings, which the static initializer fills once. The main-thread and worker-thread maps stay
 * empty, so every subscription here is synchronous. initCall repeats the same effect at setup when
 * any of these events is reported as an init call.
 */
package ly.img.android.pesdk.backend.operator.rox;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

public class $RoxLayerCombineOperation_EventAccessor implements EventAccessorInterface {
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
    // The cast expects rawObject to be a RoxLayerCombineOperation; any other type throws
    // ClassCastException here.
    synchronyCalls.put("EditorShowState.CANVAS_MODE",(eventSetInterface, rawObject, isRevert) -> {
      RoxLayerCombineOperation object = (RoxLayerCombineOperation) rawObject;
      object.flagAsDirty();
    });

    synchronyCalls.put("HistoryState.HISTORY_CREATED",(eventSetInterface, rawObject, isRevert) -> {
      RoxLayerCombineOperation object = (RoxLayerCombineOperation) rawObject;
      object.flagAsDirty();
    });

    synchronyCalls.put("LayerListSettings.LAYER_LIST",(eventSetInterface, rawObject, isRevert) -> {
      RoxLayerCombineOperation object = (RoxLayerCombineOperation) rawObject;
      object.flagAsDirty();
    });

    synchronyCalls.put("LayerListSettings.PREVIEW_DIRTY",(eventSetInterface, rawObject, isRevert) -> {
      RoxLayerCombineOperation object = (RoxLayerCombineOperation) rawObject;
      object.flagAsDirty();
    });

    synchronyCalls.put("TransformSettings.TRANSFORMATION",(eventSetInterface, rawObject, isRevert) -> {
      RoxLayerCombineOperation object = (RoxLayerCombineOperation) rawObject;
      object.flagAsDirty();
    });

    // These static finals are assigned in the static block, not at declaration, so each must be
    // assigned exactly once before class initialization ends. Because they are created empty, the
    // getters return empty maps rather than null.
    mainThreadCalls = new HashMap<String, Call>();

    workerThreadCalls = new HashMap<String, Call>();

    initCall = (eventSetInterface, rawObject, isRevert) -> {
      RoxLayerCombineOperation object = (RoxLayerCombineOperation) rawObject;
      // The five events collapse into one check, so a setup that reports several of them still
      // marks the operation dirty only once.
      if (eventSetInterface.hasInitCall("EditorShowState.CANVAS_MODE")
          || eventSetInterface.hasInitCall("HistoryState.HISTORY_CREATED")
          || eventSetInterface.hasInitCall("LayerListSettings.LAYER_LIST")
          || eventSetInterface.hasInitCall("LayerListSettings.PREVIEW_DIRTY")
          || eventSetInterface.hasInitCall("TransformSettings.TRANSFORMATION")) {
        object.flagAsDirty();
      }
    };
  }
}
