/*
 * Loads startup tasks by class name. start passes each name in STARTUP_TASKS to addTask, which
 * builds the task from its StartupTask annotation and files it in the shared TaskPool under its
 * flow. Only after that does start create the "ROOT" TaskManager and run it. Skipped names are
 * those missing from the build, those whose classes lack the annotation or don't extend Task, and
 * those whose classes fail to instantiate; startup goes on with the rest.
 */
package com.alibaba.intl.android.apps.poseidon.app.boottask;

import android.app.Application;
import android.nirvana.core.task.annotation.StartupTask;

import com.alibaba.android.sourcingbase.framework.loader.Task;
import com.alibaba.android.sourcingbase.framework.loader.TaskManager;
import com.alibaba.android.sourcingbase.framework.loader.TaskPool;
import com.alibaba.android.sourcingbase.framework.util.FrameworkLog;

/**
 * Starts the app's startup tasks: every class below that is in the build is configured from its
 * StartupTask annotation, put into its flow, and the flows are run by a TaskManager.
 */
public class AliSourcingStartup {

    /**
     * Names rather than class references, so a task left out of the build costs only a warning.
     * This order is only the order in which tasks are added to the pool.
     */
    static final String[] STARTUP_TASKS = {
            "com.alibaba.intl.android.apps.poseidon.app.boottask.ApmInitTask",
            "com.alibaba.intl.android.apps.poseidon.app.boottask.InitSecuritySdkTask",
            "com.alibaba.intl.android.apps.poseidon.app.boottask.InitShareLibrariesTask",
            "com.alibaba.intl.android.apps.poseidon.app.boottask.InitTrafficCenterTask",
            "com.alibaba.intl.android.apps.poseidon.app.boottask.OrangeInitTask",
            "com.alibaba.intl.android.apps.poseidon.app.boottask.DPInitTask",
            "com.alibaba.intl.android.apps.poseidon.app.boottask.DynamicFeatureInitTask",
            "com.alibaba.intl.android.apps.poseidon.app.boottask.InitNotificationTask",
            "com.alibaba.intl.android.apps.poseidon.app.boottask.InitRouteBusTask",
            "com.alibaba.intl.android.apps.poseidon.app.boottask.HybridInitTask",
            "com.alibaba.intl.android.apps.poseidon.app.boottask.InitSupportConfigTask",
            "com.alibaba.intl.android.apps.poseidon.app.boottask.ArupInitTask",
            "com.alibaba.intl.android.apps.poseidon.app.boottask.FreeBlockInitAsyncTask",
            "com.alibaba.intl.android.apps.poseidon.app.boottask.InitPushTask",
            "com.alibaba.intl.android.apps.poseidon.app.boottask.RecommendCurrencyInitTask",
            "com.alibaba.intl.android.apps.poseidon.app.boottask.TelescopInitTask",
            "com.alibaba.intl.android.apps.poseidon.app.boottask.TlogInitTask",
    };

    /**
     * @param block hold the calling thread until the blocking flows are done (at most the task
     *              manager's timeout)
     */
    public static void start(Application application, boolean block) {
        // Every task is pooled before the manager is created and started.
        for (String className : STARTUP_TASKS) {
            addTask(className);
        }
        TaskManager manager = new TaskManager(application, "ROOT");
        if (block) {
            manager.start();
        } else {
            manager.startWithoutBlock();
        }
    }

    static void addTask(String className) {
        Class<?> cls;
        try {
            // Class.forName also initializes the class, so its static initializers run here.
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            FrameworkLog.w(FrameworkLog.TAG_LOADER, "startup task not in build: " + className);
            return;
        }
        StartupTask config = cls.getAnnotation(StartupTask.class);
        // Both the annotation and the Task type are required. A class missing either is dropped
        // with no log, unlike the missing-class and instantiation cases.
        if (config == null || !Task.class.isAssignableFrom(cls)) {
            return;
        }
        Task task;
        try {
            // Needs a no-argument constructor. Any failure is logged and the task skipped rather
            // than thrown, so one broken task does not stop the others from being added.
            task = (Task) cls.newInstance();
        } catch (Exception e) {
            FrameworkLog.e(FrameworkLog.TAG_LOADER, "cannot create startup task " + className, e);
            return;
        }
        // The flow name is the enum constant's name, e.g. BUSINESS gives "BUSINESS". It keys both
        // the pool entry and the blocking choice below.
        String flowName = config.taskFlow().name();
        task.setName(config.name());
        task.setTaskFlowName(flowName);
        task.setProcessMode(config.processMode());
        task.setPredecessorTaskName(config.preTasks());
        task.setExecutePriority(config.priority());
        task.setCrashWhenException(config.crashWhenException());
        // Only a flow whose name equals Task.GROUP_BUSINESS_ASYNC is non-blocking; a task in any
        // other flow holds up startup.
        task.setIsBlockStartup(!Task.GROUP_BUSINESS_ASYNC.equals(flowName));
        // Filed under the annotation's name within its flow; that name is what other tasks list in
        // preTasks, as "initRouteBus" is for the hybrid task.
        TaskPool.getInstance().addTask(flowName, config.name(), task);
    }
}
