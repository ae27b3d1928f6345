/*
 * Marks a RoxCropMaskOperation dirty when either of two events arrives, by calling flagAsDirty on
 * the operation passed in as rawObject. The getters return static maps that every accessor
 * instance shares. initCall runs the same effect once at setup for whichever of these events the
 * event set reports as init calls.
 */
package ly.img.android.pesdk.backend.operator.rox;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

public class $RoxCropMaskOperation_EventAccessor implements EventAccessorInterface {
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
    // The handler ignores isRevert, so a reverted event flags the operation dirty just like a
    // forward one.
    synchronyCalls.put("ProgressState.EXPORT_START",(eventSetInterface, rawObject, isRevert) -> {
      RoxCropMaskOperation object = (RoxCropMaskOperation) rawObject;
      object.flagAsDirty();
    });

    synchronyCalls.put("TransformSettings.ASPECT",(eventSetInterface, rawObject, isRevert) -> {
      RoxCropMaskOperation object = (RoxCropMaskOperation) rawObject;
      object.flagAsDirty();
    });

    mainThreadCalls = new HashMap<String, Call>();

    workerThreadCalls = new HashMap<String, Call>();

    initCall = (eventSetInterface, rawObject, isRevert) -> {
      RoxCropMaskOperation object = (RoxCropMaskOperation) rawObject;
      // Both events lead to the same effect, so the checks are ORed and flagAsDirty runs at most
      // once, even when both events are reported.
      if (eventSetInterface.hasInitCall("TransformSettings.ASPECT")
          || eventSetInterface.hasInitCall("ProgressState.EXPORT_START")) {
        object.flagAsDirty();
      }
    };
  }
}
