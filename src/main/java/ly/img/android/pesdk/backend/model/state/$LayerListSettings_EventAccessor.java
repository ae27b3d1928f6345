/*
 * Feeds changes of EditorShowState.IMAGE_RECT into LayerListSettings.setImageRect, passing the
 * caller's current EditorShowState model. The handler sits only in the main-thread table, and the
 * synchrony and worker-thread tables are empty. When the caller marks IMAGE_RECT as an init call,
 * the init call repeats that update for the object, posting it through ThreadUtils.runOnMainThread
 * so it goes to the same kind of thread as the live event.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $LayerListSettings_EventAccessor implements EventAccessorInterface {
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
        mainThreadCalls.put("EditorShowState.IMAGE_RECT", new Call<LayerListSettings>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull LayerListSettings object, boolean isRevert) {
            // The whole EditorShowState model is fetched when the handler runs, so setImageRect
            // sees the state at that moment rather than a value captured at registration.
            object.setImageRect(caller.getStateModel(EditorShowState.class));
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
        initCall = new Call<LayerListSettings>() {
          @Override
          public void run(@NonNull EventSetInterface caller, @NonNull final LayerListSettings object, boolean isRevert) {
            // If the caller does not flag IMAGE_RECT, the init call does nothing at all.
            if (caller.hasInitCall("EditorShowState.IMAGE_RECT")) {
              ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                  object.setImageRect(caller.getStateModel(EditorShowState.class));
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
        synchronyCalls = new HashMap<String, Call>();
      }


}
