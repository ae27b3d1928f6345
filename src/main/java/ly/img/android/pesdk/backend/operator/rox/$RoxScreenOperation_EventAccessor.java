/*
 * Ties RoxScreenOperation to EditorShowState.PREVIEW_DIRTY: both the synchronous handler and the
 * setup replay in initCall call flagAsDirty on the operation passed in as rawObject. The static
 * block creates the main-thread and worker-thread maps empty, which keeps their getters from
 * returning null.
 */
package ly.img.android.pesdk.backend.operator.rox;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

public class $RoxScreenOperation_EventAccessor implements EventAccessorInterface {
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
    synchronyCalls.put("EditorShowState.PREVIEW_DIRTY",(eventSetInterface, rawObject, isRevert) -> {
      RoxScreenOperation object = (RoxScreenOperation) rawObject;
      object.flagAsDirty();
    });

    mainThreadCalls = new HashMap<String, Call>();

    workerThreadCalls = new HashMap<String, Call>();

    initCall = (eventSetInterface, rawObject, isRevert) -> {
      RoxScreenOperation object = (RoxScreenOperation) rawObject;
      // At setup, the operation is marked dirty only if the event set reports PREVIEW_DIRTY as an
      // init call; otherwise initCall leaves it untouched.
      if (eventSetInterface.hasInitCall("EditorShowState.PREVIEW_DIRTY")) {
        object.flagAsDirty();
      }
    };
  }
}
