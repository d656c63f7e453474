/*
 * Keeps listeners per event name in a map guarded by the instance's lock. register appends under
 * that lock, and dispatch copies the name's list under it, then calls each listener outside it in
 * registration order. A listener registered twice is called twice.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands a container event (its name and data string) to the listeners registered for that name;
 * one instance for the application.
 */
public class EventDispatcher {

    public interface Listener {
        void onEvent(String name, String data);
    }

    private static volatile EventDispatcher sInstance;

    private final Map<String, List<Listener>> mListeners = new HashMap<>();

    /**
     * Double-checked lazy creation, where the volatile field makes the finished instance visible
     * to other threads.
     */
    public static EventDispatcher getInstance(Context context) {
        if (sInstance == null) {
            synchronized (EventDispatcher.class) {
                if (sInstance == null) {
                    sInstance = new EventDispatcher();
                }
            }
        }
        return sInstance;
    }

    public synchronized void register(String name, Listener listener) {
        List<Listener> list = mListeners.get(name);
        if (list == null) {
            list = new ArrayList<>();
            mListeners.put(name, list);
        }
        list.add(listener);
    }

    public void dispatch(String name, String data) {
        List<Listener> list;
        synchronized (this) {
            List<Listener> registered = mListeners.get(name);
            if (registered == null) {
                return;
            }
            // With the copy, listeners can register during their callback without changing this
            // loop, and no listener runs while the lock is held.
            list = new ArrayList<>(registered);
        }
        for (Listener listener : list) {
            listener.onEvent(name, data);
        }
    }
}
