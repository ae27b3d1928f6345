/*
 * Connects LoadSettings.SOURCE to HistoryState.onSourceInfoChanged. That method takes no
 * arguments, so no state model is fetched from the caller. The link is registered only in the
 * main-thread table, and the synchrony and worker-thread tables are empty. When the caller flags
 * LoadSettings.SOURCE as an init call, the init call posts the same method through
 * ThreadUtils.runOnMainThread, keeping it on the main thread like the table entry.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $HistoryState_EventAccessor implements EventAccessorInterface {
    @NonNull
    @Override
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    private static final HashMap<String, Call> synchronyCalls;

    // Create MainThread Call calls
private static final HashMap<String, Call> mainThreadCalls;
    static {
        mainThreadCalls = new HashMap<String, Call>();
        mainThreadCalls.put("LoadSettings.SOURCE", new Call<HistoryState>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull HistoryState object, boolean isRevert) {
            // Neither caller nor isRevert is used, so the handler reacts to the event alone.
            object.onSourceInfoChanged();
          }
        });
      }

    @NonNull
    @Override
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    // Create WorkerThread Call calls
private static final HashMap<String, Call> workerThreadCalls;
    static {
        workerThreadCalls = new HashMap<String, Call>();
      }

    @NonNull
    @Override
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }

    // Create init Call
    private static Call initCall;
    static {
        initCall = new Call<HistoryState>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull final HistoryState object, boolean isRevert) {
            if (caller.hasInitCall("LoadSettings.SOURCE")) {
              // Because the call is handed to runOnMainThread, onSourceInfoChanged may run after
              // this init call returns rather than inside it.
              ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                  object.onSourceInfoChanged();
                }
              });
            }
          }
        };
      }

    @NonNull
    @Override
    public Call getInitCall() {
        return initCall;
    }

    // Create synchrony calls
    static {
        synchronyCalls = new HashMap<String, Call>();
      }


}
