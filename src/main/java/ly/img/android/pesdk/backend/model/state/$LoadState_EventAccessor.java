/*
 * Triggers LoadState.loadSourceInfo with the caller's EditorShowState model when either
 * EditorShowState.IS_READY or LoadSettings.SOURCE fires. Both events sit in the synchrony table
 * under separate keys with identical handlers, and the main-thread and worker-thread tables are
 * empty. If the caller flags either event, the init call performs the same load directly, without
 * posting to another thread.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

public class $LoadState_EventAccessor implements EventAccessorInterface {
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
        initCall = new Call<LoadState>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull LoadState object, boolean isRevert) {
            // The two checks are joined with ||, so loadSourceInfo runs only once even when both
            // events are flagged.
            if (caller.hasInitCall("EditorShowState.IS_READY") || caller.hasInitCall("LoadSettings.SOURCE")) {
              object.loadSourceInfo(caller.getStateModel(EditorShowState.class));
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
        // IS_READY and SOURCE lead to the same call, so each arrival of either event causes a
        // fresh loadSourceInfo with the current EditorShowState, and the isRevert flag does not
        // change this.
        synchronyCalls.put("EditorShowState.IS_READY", new Call<LoadState>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull LoadState object, boolean isRevert) {
            object.loadSourceInfo(caller.getStateModel(EditorShowState.class));
          }
        });
        synchronyCalls.put("LoadSettings.SOURCE", new Call<LoadState>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull LoadState object, boolean isRevert) {
            object.loadSourceInfo(caller.getStateModel(EditorShowState.class));
          }
        });
      }


}
