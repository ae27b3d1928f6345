package ly.img.android.pesdk.backend.model;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Implemented by the {@code $<Class>_EventAccessor} classes: the event handlers of one class,
 * by thread, plus the call that replays already fired events at registration.
 */
@SuppressWarnings("rawtypes")
public interface EventAccessorInterface {
    @NonNull
    Map<String, Call> getSynchronyCalls();

    @NonNull
    Map<String, Call> getMainThreadCalls();

    @NonNull
    Map<String, Call> getWorkerThreadCalls();

    @NonNull
    Call getInitCall();

    /**
     * isRevert marks a call that undoes an earlier change. Handlers with OnEvent.ignoreReverts are
     * skipped for it.
     */
    interface Call<T> {
        void run(@NonNull EventSetInterface caller, @NonNull T object, boolean isRevert);
    }
}
