/*
 * Routes EditorShowState.TRANSFORMATION to UILayer.onTransformationUpdated, handing it the
 * caller's current EditorShowState model. The GL layer accessor registers its handler in the
 * main-thread table, but this one goes in the synchrony table, and the main-thread and
 * worker-thread tables stay empty. When the caller flags that event, the init call runs the same
 * update directly on whatever thread invokes it, without posting to the main thread.
 */
package ly.img.android.pesdk.backend.layer.base;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;

public class $UILayer_EventAccessor implements EventAccessorInterface {
    @Override
    @NonNull
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    /**
     * Declared here but filled by the static block at the end of the class. Class initialization
     * completes before any instance exists, so getSynchronyCalls never sees the field unset.
     */
    private static final HashMap<String, Call> synchronyCalls;

    // Create MainThread Call calls
private static final HashMap<String, Call> mainThreadCalls;
    static {
        mainThreadCalls = new HashMap<String, Call>();
      }

    @Override
    @NonNull
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    // Create WorkerThread Call calls
private static final HashMap<String, Call> workerThreadCalls;
    static {
        workerThreadCalls = new HashMap<String, Call>();
      }

    @Override
    @NonNull
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }

    // Create init Call
    private static Call initCall;
    static {
        initCall = new Call<UILayer>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull UILayer object, boolean isRevert) {
            if (caller.hasInitCall("EditorShowState.TRANSFORMATION")) {
              // isRevert is ignored here, as it is in the synchrony handler below, so a revert and
              // a normal change produce the same update.
              object.onTransformationUpdated(caller.getStateModel(EditorShowState.class));
            }
          }
        };
      }

    @Override
    @NonNull
    public Call getInitCall() {
        return initCall;
    }

    // Create synchrony calls
    static {
        synchronyCalls = new HashMap<String, Call>();
        synchronyCalls.put("EditorShowState.TRANSFORMATION", new Call<UILayer>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull UILayer object, boolean isRevert) {
            object.onTransformationUpdated(caller.getStateModel(EditorShowState.class));
          }
        });
      }


}
