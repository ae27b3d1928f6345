/*
 * Binds RoxLoadOperation to a single event, EditorShowState.IMAGE_RECT, which is stored in the
 * worker-thread map instead of the synchrony map. initCall casts rawObject but calls nothing, so
 * no upload happens at setup; uploadImageToTexture runs only when the event itself is dispatched.
 */
package ly.img.android.pesdk.backend.operator.rox;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

public class $RoxLoadOperation_EventAccessor implements EventAccessorInterface {
  private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();

  @Override
  @NonNull
  public Map<String, Call> getSynchronyCalls() {
    return synchronyCalls;
  }

  private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();

  @Override
  @NonNull
  public Map<String, Call> getMainThreadCalls() {
    return mainThreadCalls;
  }

  private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

  @Override
  @NonNull
  public Map<String, Call> getWorkerThreadCalls() {
    return workerThreadCalls;
  }

  private static Call initCall;

  @Override
  @NonNull
  public Call getInitCall() {
    return initCall;
  }

  static {
    workerThreadCalls.put("EditorShowState.IMAGE_RECT",(eventSetInterface, rawObject, isRevert) -> {
      RoxLoadOperation object = (RoxLoadOperation) rawObject;
      // A reverted IMAGE_RECT event returns before uploading, so only forward events call
      // uploadImageToTexture.
      if (isRevert) {
        return;
      }
      object.uploadImageToTexture();
    });

    initCall = (eventSetInterface, rawObject, isRevert) -> {
      RoxLoadOperation object = (RoxLoadOperation) rawObject;
    };
  }
}
