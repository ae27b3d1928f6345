/*
 * Maps the event name EditorShowState.TRANSFORMATION to a GlLayerBase handler that passes the
 * current EditorShowState model to onWorldTransformationChanged. The handler sits in the
 * main-thread table, and the synchrony and worker-thread tables stay empty. When the caller
 * reports that event as an init call, the init call replays the same handler for the object,
 * posting it through ThreadUtils.runOnMainThread so it goes to the same kind of thread as the
 * table entry.
 */
package ly.img.android.pesdk.backend.layer.base;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $GlLayerBase_EventAccessor implements EventAccessorInterface {
    @Override
    @NonNull
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    /**
     * Never filled, so getSynchronyCalls always returns an empty map, and it is the shared static
     * map itself rather than a copy.
     */
    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();

    // Create MainThread Call calls
private static final HashMap<String, Call> mainThreadCalls;
    static {
        mainThreadCalls = new HashMap<String, Call>();
        mainThreadCalls.put("EditorShowState.TRANSFORMATION", new Call<GlLayerBase>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull GlLayerBase object, boolean isRevert) {
            // isRevert is not used, and the state model is fetched from the caller when the
            // handler runs rather than captured in advance.
            object.onWorldTransformationChanged(caller.getStateModel(EditorShowState.class));
          }
        });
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
        initCall = new Call<GlLayerBase>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull final GlLayerBase object, boolean isRevert) {
            // Only this one event name is checked, matching the single key in mainThreadCalls, so
            // with no flag set the init call does nothing.
            if (caller.hasInitCall("EditorShowState.TRANSFORMATION")) {
              ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                  object.onWorldTransformationChanged(caller.getStateModel(EditorShowState.class));
                }
              });
            }
          }
        };
      }

    @Override
    @NonNull
    public Call getInitCall() {
        return initCall;
    }
}
