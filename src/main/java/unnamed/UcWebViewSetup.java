package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Set-up of the web core before it starts: the multi-process and GPU-process modes, and the init
 * tasks that run when the core starts (UcCoreLoader.init).
 */
public class UcWebViewSetup {
    private static final UcWebViewSetup INSTANCE = new UcWebViewSetup();
    private static volatile int multiProcessMode;
    private static volatile int gpuProcessMode;
    private final List<InitTask> tasks = new ArrayList<>();

    public static UcWebViewSetup getInstance() {
        return INSTANCE;
    }

    public static void setMultiProcessMode(int mode) {
        multiProcessMode = mode;
    }

    public static int getMultiProcessMode() {
        return multiProcessMode;
    }

    public static void setGpuProcessMode(int mode) {
        gpuProcessMode = mode;
    }

    public static int getGpuProcessMode() {
        return gpuProcessMode;
    }

    public synchronized void addInitTask(InitTask task) {
        if (task != null) {
            task.onPrepare();
            tasks.add(task);
        }
    }

    /** Runs and drops the queued tasks, in the order they were added. */
    public void runInitTasks() {
        List<InitTask> pending;
        synchronized (this) {
            pending = new ArrayList<>(tasks);
            tasks.clear();
        }
        for (InitTask task : pending) {
            task.onExecute();
        }
    }
}
