package ly.img.android.pesdk.backend.model;

import ly.img.android.pesdk.backend.model.state.manager.StateObservable;

/**
 * What an event accessor sees of the state handler while it runs a call.
 */
public interface EventSetInterface {
    /**
     * @return true if the event was already sent, so the init call replays its handler.
     */
    boolean hasInitCall(String event);

    <T extends StateObservable<?>> T getStateModel(Class<T> c);

    /**
     * Runs the callback on the main thread after timeOut milliseconds. A new call with the same
     * target and callback replaces a pending one.
     */
    <T> void setTimeOut(int timeOut, T target, TimeOutCallback<T> cb);

    /**
     * Runs on the main thread with the scheduling set and the target that was passed to
     * setTimeOut.
     */
    interface TimeOutCallback<T> {
        void run(EventSetInterface set, T object);
    }
}
