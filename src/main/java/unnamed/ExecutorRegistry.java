package unnamed;

import android.nirvana.core.async.Queue;

/**
 * The task queues under the name most callers use; the queues themselves are ExecutorHolder's.
 */
public class ExecutorRegistry extends ExecutorHolder {

    /**
     * Disk work shares the database queue.
     */
    public static Queue getIoQueue() {
        return getDatabaseQueue();
    }
}
