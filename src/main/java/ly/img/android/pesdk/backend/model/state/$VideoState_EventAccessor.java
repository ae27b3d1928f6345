/*
 * Ties VideoState to source, trim and export events, all through the synchrony table; the
 * main-thread and worker-thread tables are empty. LoadSettings.SOURCE calls onSourceChanged, and
 * EditorSaveState.EXPORT_START calls onStartExport. Each of the four TrimSettings time keys, plus
 * LoadState.SOURCE_INFO, calls onVideoTrimLengthChanges. No handler reads a state model from the
 * caller or looks at isRevert. The init call checks the same keys in three independent branches
 * and runs each matching method directly on the calling thread, in the order source, trim length,
 * export.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

public class $VideoState_EventAccessor implements EventAccessorInterface {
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
        initCall = new Call<VideoState>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull VideoState object, boolean isRevert) {
            if (caller.hasInitCall("LoadSettings.SOURCE")) {
              object.onSourceChanged();
            }
            // The five keys share one branch, so onVideoTrimLengthChanges runs at most once per
            // init call however many are flagged; for example, START_TIME and END_TIME both
            // flagged still give one call.
            if (caller.hasInitCall("TrimSettings.START_TIME") || caller.hasInitCall("TrimSettings.END_TIME") || caller.hasInitCall("TrimSettings.MIN_TIME") || caller.hasInitCall("TrimSettings.MAX_TIME") || caller.hasInitCall("LoadState.SOURCE_INFO")) {
              object.onVideoTrimLengthChanges();
            }
            // This branch is checked last, so when source, trim and export are all flagged,
            // onStartExport runs after onSourceChanged and onVideoTrimLengthChanges.
            if (caller.hasInitCall("EditorSaveState.EXPORT_START")) {
              object.onStartExport();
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
        synchronyCalls.put("EditorSaveState.EXPORT_START", new Call<VideoState>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull VideoState object, boolean isRevert) {
            object.onStartExport();
          }
        });
        synchronyCalls.put("LoadSettings.SOURCE", new Call<VideoState>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull VideoState object, boolean isRevert) {
            object.onSourceChanged();
          }
        });
        // Each of the next five entries is a separate object with the same body. Adding another
        // trim key means adding both a map entry here and a hasInitCall check in the init call's
        // trim branch, or a newly attached object would miss the update.
        synchronyCalls.put("LoadState.SOURCE_INFO", new Call<VideoState>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull VideoState object, boolean isRevert) {
            object.onVideoTrimLengthChanges();
          }
        });
        synchronyCalls.put("TrimSettings.END_TIME", new Call<VideoState>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull VideoState object, boolean isRevert) {
            object.onVideoTrimLengthChanges();
          }
        });
        synchronyCalls.put("TrimSettings.MAX_TIME", new Call<VideoState>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull VideoState object, boolean isRevert) {
            object.onVideoTrimLengthChanges();
          }
        });
        synchronyCalls.put("TrimSettings.MIN_TIME", new Call<VideoState>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull VideoState object, boolean isRevert) {
            object.onVideoTrimLengthChanges();
          }
        });
        synchronyCalls.put("TrimSettings.START_TIME", new Call<VideoState>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull VideoState object, boolean isRevert) {
            object.onVideoTrimLengthChanges();
          }
        });
      }


}
