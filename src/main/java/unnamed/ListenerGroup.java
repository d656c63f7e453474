package unnamed;

import com.taobao.application.common.impl.IListenerGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the APM listener groups: the list of listeners, changed only inside tasks handed to
 * postTask, so that a subclass keeps every read and write on the thread it posts to.
 */
public abstract class ListenerGroup<T> implements IListenerGroup<T> {

    public final List<T> listeners = new ArrayList<>(2);

    public abstract void postTask(Runnable runnable);

    @Override
    public void addListener(final T listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        postTask(new Runnable() {
            @Override
            public void run() {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        });
    }

    @Override
    public void removeListener(final T listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        postTask(new Runnable() {
            @Override
            public void run() {
                listeners.remove(listener);
            }
        });
    }
}
