/*
 * Calls TransformSettings.onImageRectChanged with the caller's LoadState model whenever
 * LoadState.SOURCE_INFO fires. That link is registered only in the main-thread table, and the
 * synchrony and worker-thread tables are empty. On an init call flagged with
 * LoadState.SOURCE_INFO, the same method is posted through ThreadUtils.runOnMainThread, matching
 * the thread choice of the table entry.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $TransformSettings_EventAccessor implements EventAccessorInterface {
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
        mainThreadCalls.put("LoadState.SOURCE_INFO", new Call<TransformSettings>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull TransformSettings object, boolean isRevert) {
            // The LoadState model is looked up when the event is handled, so the method sees the
            // state as it is then, and isRevert is ignored.
            object.onImageRectChanged(caller.getStateModel(LoadState.class));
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
        initCall = new Call<TransformSettings>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull final TransformSettings object, boolean isRevert) {
            // Only SOURCE_INFO is checked, and with no flag set the init call returns without
            // posting anything.
            if (caller.hasInitCall("LoadState.SOURCE_INFO")) {
              ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                  object.onImageRectChanged(caller.getStateModel(LoadState.class));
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

    // Create synchrony calls
    static {
        // Left empty, so the synchrony map returned by getSynchronyCalls has no keys.
        synchronyCalls = new HashMap<String, Call>();
      }


}
