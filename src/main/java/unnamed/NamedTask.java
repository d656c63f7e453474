package unnamed;

/**
 * A runnable with a name, so the thread that runs it can say which work it is doing.
 */
public class NamedTask implements Runnable {
    public final String name;
    private final Runnable task;

    public NamedTask(String name, Runnable task) {
        this.name = name;
        this.task = task;
    }

    @Override
    public void run() {
        Thread thread = Thread.currentThread();
        String previous = thread.getName();
        thread.setName(previous + ":" + name);
        try {
            task.run();
        } finally {
            thread.setName(previous);
        }
    }
}
