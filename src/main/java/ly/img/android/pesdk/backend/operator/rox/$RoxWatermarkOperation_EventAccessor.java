/*
 * Connects four WatermarkSettings events to RoxWatermarkOperation, and each one invalidates one
 * aspect of the watermark. ALIGNMENT and INSET call invalidatePosition, IMAGE calls
 * invalidateImageSource, and SIZE calls invalidateImageSize. All handlers sit in the synchronous
 * map and ignore isRevert. initCall casts rawObject but invokes nothing, so none of these
 * invalidations happen at setup; they run only when an event fires.
 */
package ly.img.android.pesdk.backend.operator.rox;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

public class $RoxWatermarkOperation_EventAccessor implements EventAccessorInterface {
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
    // The (Call) cast only restates the map's value type, so the lambda behaves the same as an
    // uncast one.
    synchronyCalls.put("WatermarkSettings.ALIGNMENT",(Call) (eventSetInterface, rawObject, isRevert) -> {
      RoxWatermarkOperation object = (RoxWatermarkOperation) rawObject;
      object.invalidatePosition();
    });

    synchronyCalls.put("WatermarkSettings.IMAGE",(Call) (eventSetInterface, rawObject, isRevert) -> {
      RoxWatermarkOperation object = (RoxWatermarkOperation) rawObject;
      object.invalidateImageSource();
    });

    // INSET has the same effect as ALIGNMENT: both only mark the position invalid and do not call
    // the image-source or image-size invalidators.
    synchronyCalls.put("WatermarkSettings.INSET",(Call) (eventSetInterface, rawObject, isRevert) -> {
      RoxWatermarkOperation object = (RoxWatermarkOperation) rawObject;
      object.invalidatePosition();
    });

    synchronyCalls.put("WatermarkSettings.SIZE",(Call) (eventSetInterface, rawObject, isRevert) -> {
      RoxWatermarkOperation object = (RoxWatermarkOperation) rawObject;
      object.invalidateImageSize();
    });

    mainThreadCalls = new HashMap<String, Call>();

    workerThreadCalls = new HashMap<String, Call>();

    initCall = (eventSetInterface, rawObject, isRevert) -> {
      RoxWatermarkOperation object = (RoxWatermarkOperation) rawObject;
    };
  }
}
