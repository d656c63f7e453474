package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread for monitoring and device work: tasks run one at a time, in the order
 * they were handed over.
 */
public class TaskDispatcher implements Executor {
    private static final TaskDispatcher INSTANCE = new TaskDispatcher();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "task-dispatcher");
        thread.setDaemon(true);
        return thread;
    });

    public static TaskDispatcher getInstance() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public void post(Runnable runnable) {
        executor.execute(runnable);
    }

    /** Runs the task on the dispatcher thread when async, else right here. */
    public void submit(Runnable task, boolean async) {
        if (async) {
            executor.execute(task);
        } else {
            task.run();
        }
    }
}
