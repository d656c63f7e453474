package unnamed;

import android.nirvana.core.async.Queue;

/**
 * The app's default background queue (the shared one of ExecutorHolder).
 */
public class DefaultQueue {

    public static Queue getInstance() {
        return ExecutorHolder.getDefaultQueue();
    }
}
