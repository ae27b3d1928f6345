/*
 * Wires EditorShowState to several incoming events and one delayed callback. Rotation or
 * horizontal-flip changes on TransformSettings go through the main-thread table to
 * onImageRotationChanged. Size changes and LoadState.SOURCE_INFO go through the worker-thread
 * table to invalidateImageRect, which receives the LoadState model.
 * TransformSettings.STATE_REVERTED, the only synchrony entry, does not act at once: it asks the
 * caller for a timeout that later runs invalidateCrop. The init call mirrors all three paths for
 * the events the caller flags.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $EditorShowState_EventAccessor implements EventAccessorInterface {
    @Override
    @NonNull
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    private static final HashMap<String, Call> synchronyCalls;

    // Create MainThread Call calls
private static final HashMap<String, Call> mainThreadCalls;
    static {
        mainThreadCalls = new HashMap<String, Call>();
        // Both TransformSettings keys share one action, and onImageRotationChanged receives the
        // whole TransformSettings model, not a value tied to whichever event fired.
        mainThreadCalls.put("TransformSettings.HORIZONTAL_FLIP", new Call<EditorShowState>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull EditorShowState object, boolean isRevert) {
            object.onImageRotationChanged(caller.getStateModel(TransformSettings.class));
          }
        });
        mainThreadCalls.put("TransformSettings.ROTATION", new Call<EditorShowState>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull EditorShowState object, boolean isRevert) {
            object.onImageRotationChanged(caller.getStateModel(TransformSettings.class));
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
        // The size key belongs to EditorShowState itself, yet the handler passes the LoadState
        // model, the same argument used for LoadState.SOURCE_INFO.
        workerThreadCalls.put("EditorShowState.CHANGE_SIZE", new Call<EditorShowState>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull EditorShowState object, boolean isRevert) {
            object.invalidateImageRect(caller.getStateModel(LoadState.class));
          }
        });
        workerThreadCalls.put("LoadState.SOURCE_INFO", new Call<EditorShowState>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull EditorShowState object, boolean isRevert) {
            object.invalidateImageRect(caller.getStateModel(LoadState.class));
          }
        });
      }

    @Override
    @NonNull
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }

    // Create init Call
    private static Call initCall;
    static {
        initCall = new Call<EditorShowState>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull final EditorShowState object, boolean isRevert) {
            // Either flag leads to a single posted call, so an init with both rotation and flip
            // flagged still runs onImageRotationChanged once.
            if (caller.hasInitCall("TransformSettings.ROTATION") || caller.hasInitCall("TransformSettings.HORIZONTAL_FLIP")) {
              ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                  object.onImageRotationChanged(caller.getStateModel(TransformSettings.class));
                }
              });
            }
            // This branch is not posted; it runs on the thread that invokes the init call.
            if (caller.hasInitCall("EditorShowState.CHANGE_SIZE") || caller.hasInitCall("LoadState.SOURCE_INFO")) {
              object.invalidateImageRect(caller.getStateModel(LoadState.class));
            }
            if (caller.hasInitCall("TransformSettings.STATE_REVERTED")) {
              // This schedules the same invalidateCrop timeout as the live STATE_REVERTED handler,
              // with the same value 30 and this object as the target.
              caller.setTimeOut(30, object, invalidateCrop);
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
        synchronyCalls.put("TransformSettings.STATE_REVERTED", new Call<EditorShowState>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull EditorShowState object, boolean isRevert) {
            // invalidateCrop is declared after this block, but it is only read when run executes,
            // after class initialization, so the reference is not null here.
            caller.setTimeOut(30, object, invalidateCrop);
          }
        });
      }

    // Create TimeOutCalls
    private static final EventSetInterface.TimeOutCallback invalidateCrop  = new EventSetInterface.TimeOutCallback<EditorShowState>(){
        @Override
        public void run (EventSetInterface eventSet, EditorShowState object){
        object.invalidateCrop();
    }};

}
