/*
 * Passes launch-change notifications on to a list of listeners. Adding, removing and notifying are
 * each posted as runnables to TaskDispatcher rather than acting on the list in the caller's call.
 * A null listener is rejected at once with IllegalArgumentException, before anything is posted.
 */
package unnamed;

import com.taobao.application.common.IAppLaunchListener;
import com.taobao.application.common.impl.IListenerGroup;

import java.util.ArrayList;
import java.util.List;

public class LaunchListenerGroup implements IAppLaunchListener,
        IListenerGroup<IAppLaunchListener> {

    public final List<IAppLaunchListener> listeners = new ArrayList<>(2);

    @Override
    public void addListener(final IAppLaunchListener listener) {
        if (null == listener) {
            throw new IllegalArgumentException();
        }

        post(new Runnable() {
            @Override
            public void run() {
                // The contains check drops duplicates, so adding the same listener twice keeps one
                // entry.
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }

            }
        });
    }

    @Override
    public void removeListener(final IAppLaunchListener listener) {
        if (null == listener) {
            throw new IllegalArgumentException();
        }

        post(new Runnable() {
            @Override
            public void run() {
                listeners.remove(listener);
            }
        });
    }

    private void post(final Runnable runnable) {
        TaskDispatcher.getInstance().execute(runnable);
    }

    @Override
    public void onLaunchChanged(final int index, final int mark) {
        post(new Runnable() {
            @Override
            public void run() {
                // Notifies the listeners present in the list when this runnable runs, not those
                // present when onLaunchChanged was called.
                for (IAppLaunchListener listener : listeners) {
                    listener.onLaunchChanged(index, mark);
                }
            }
        });
    }

}
