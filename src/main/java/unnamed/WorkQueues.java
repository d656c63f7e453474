package unnamed;

import android.nirvana.core.async.Queue;

/**
 * Short names for the shared task queues (the queues themselves are ExecutorHolder's).
 */
public class WorkQueues {

    public static Queue defaultQueue() {
        return ExecutorHolder.getDefaultQueue();
    }
}
