/*
 * Builds the startup task graph for the current process from the shared TaskPool and runs it,
 * optionally holding the calling thread until startup is far enough along. Each registered flow
 * group is built into its own sub TaskFlow, put back into the pool under its group name, and then
 * all sub flows are combined into one root flow whose dependencies are resolved by name. start()
 * and startWithoutBlock() both go through internalStart, and the blocking path waits on
 * sWaitFinishLock for at most three seconds. The wait ends when a non-blocking sub flow starts or
 * the root flow finishes, since both call releaseWaitFinishLock; root completion also reports the
 * TaskMonitor and clears the pool.
 */
package com.alibaba.android.sourcingbase.framework.loader;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.util.FrameworkLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskManager {

    /**
     * Zero-length array used only as the monitor for the wait/notify handshake between
     * waitUntilFinish and releaseWaitFinishLock; it belongs to each instance despite its prefix.
     */
    private final byte[] sWaitFinishLock = new byte[0];

    private OnAllTaskFinishListener mOnAllTaskFinishListener;

    private String mName;
    /**
     * Written by the root flow's finish callback and read by the waiting thread, hence volatile;
     * once true, waitUntilFinish does not wait.
     */
    private volatile boolean mIsStartupFinished = false;
    /**
     * True until the first release or the end of a wait; it gates notifyAll so notification
     * happens at most once, and it is cleared early when the main process is in the background.
     */
    private volatile boolean mIsBlockStartup = true;
    private final int STARTUP_TIMEOUT = 3000; // 3s
    private boolean mDebugFlag = false;
    /**
     * Copied from the runtime context; with mDebugFlag it turns on the cross-flow predecessor
     * check through isHook.
     */
    private boolean mHookFlag = false;

    private TaskMonitor mTaskMonitor;

    private Context mContext;
    private TaskFlow mCurrentProcessRootTaskFlow;
    /**
     * Taken just before the root flow starts; both the block time and the total time are measured
     * from it.
     */
    private long mCurrentProcessRootTaskFlowStartTime;
    private TaskPool mTaskPool;

    private RootTaskFlowExecuteListener mRootTaskFlowExecuteListener = new RootTaskFlowExecuteListener();
    private SubTaskFlowExecuteListener mSubTaskFlowExecuteListener = new SubTaskFlowExecuteListener();


    /**
     * Throws IllegalArgumentException on a null context and keeps only the application context.
     * Debug mode needs both the runtime context and FrameworkLog to report debug. An empty or null
     * name becomes "ROOT", which later names the root flow.
     */
    public TaskManager(Context context, String name) {
        super();

        if (null == context) {
            throw new IllegalArgumentException("Task Manager Context is null.");
        }

        RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
        if (runtimeContext.isDebug() && FrameworkLog.isDebug()) {
            mDebugFlag = true;
        }
        mHookFlag = runtimeContext.isHttpsHook();
        mTaskPool = TaskPool.getInstance();
        mTaskMonitor = new TaskMonitor();

        mContext = context.getApplicationContext();
        mName = name;
        if (TextUtils.isEmpty(mName)) {
            mName = "ROOT";
        }
    }


    /**
     * 构建启动任务流
     */
    private void buildTask() {
        // One builder is shared: each sub flow is built under its own group name, then the name is
        // switched to mName to build the root flow.
        TaskBuilder taskBuilder = new TaskBuilder(mContext, mTaskMonitor);

        Set<String> taskFlowNameSet = mTaskPool.getTaskFlows();
        // With no registered groups nothing is built and the root flow stays null, so
        // internalStart takes its no-startup-task branch.
        int taskFlowSize = taskFlowNameSet == null ? 0 : taskFlowNameSet.size();
        if (taskFlowSize > 0) {
            List<TaskFlow> taskFlowList = new ArrayList<TaskFlow>(taskFlowSize);
            for (String taskFlowName : taskFlowNameSet) {
                // Groups that are missing, empty, or that build to an empty flow come back as null
                // and are left out of the root.
                TaskFlow taskFlow = buildTaskFlowIntoTaskTool(taskBuilder, taskFlowName);
                if (taskFlow != null) {
                    taskFlowList.add(taskFlow);
                }
            }

            taskBuilder.setTaskFlowName(mName);
            for (TaskFlow taskFlow : taskFlowList) {
                taskFlow.addOnTaskFlowExecuteListener(mSubTaskFlowExecuteListener);
                // Predecessor names resolve through the task map, which by now also holds each
                // built sub flow under its group name, so one flow can depend on another whole
                // flow.
                taskBuilder.add(taskFlow, mTaskPool.getTasksByNames(taskFlow.getPredecessorTaskNames()));
            }
            mCurrentProcessRootTaskFlow = taskBuilder.create();

            // Printing must come before clearTaskFlows because it reads the group sets that are
            // about to be dropped.
            printTaskFlow();

            // Group sets are dropped once the root exists; the name-to-task map is cleared later
            // in recycle, after the root finishes.
            mTaskPool.clearTaskFlows();
        }
    }

    /**
     * Builds one group into a sub TaskFlow: each task is added with its predecessors looked up by
     * name, and names not in the pool are silently dropped by getTasksByNames.
     */
    private TaskFlow buildTaskFlowIntoTaskTool(TaskBuilder taskBuilder, String taskFlowName) {
        TaskFlow ret = null;

        Set<Task> taskFlow = mTaskPool.getTaskByGroupName(taskFlowName);
        if (taskFlow == null || taskFlow.isEmpty()) {
            return null;
        }

        taskBuilder.setTaskFlowName(taskFlowName);
        for (Task task : taskFlow) {
            ArrayList<Task> predecessorTaskList = mTaskPool.getTasksByNames(task.getPredecessorTaskNames());
            // When isHook is on, a task may only depend on tasks in its own group; a predecessor
            // from another group throws RuntimeException and aborts the whole build. Otherwise
            // such edges reach the builder unchecked.
            if (this.isHook() && predecessorTaskList != null && predecessorTaskList.size() >= 1) {
                for (Task predecessorTask : predecessorTaskList) {
                    if (!TextUtils.equals(predecessorTask.getTaskFlowName(), taskFlowName)) {
                        throw new RuntimeException("TaskManager not support add an other flow predecessor task! task:"
                                + task.getName() + " predecessor:" + predecessorTask.getName());
                    }
                }
            }
            taskBuilder.add(task, predecessorTaskList);
        }
        ret = taskBuilder.create();

        // 过滤掉空的任务流
        if (ret.isEmptyTaskFlow()) {
            ret = null;
        } else {
            // Registering the flow under its group name replaces any entry addTaskFlow stored
            // there, so later lookups by that name return the built flow; addTaskForce takes a
            // Task, so TaskFlow is a Task.
            mTaskPool.addTaskForce(taskFlowName, ret);
        }

        return ret;
    }

    private void internalStart(boolean block) {
        long start = SystemClock.elapsedRealtime();

        ExecutorService executor = TaskExecutorFactory.getDefaultExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        long buildTaskStart = SystemClock.elapsedRealtime();

        buildTask();

        mTaskMonitor.recordTaskBuilderTime(SystemClock.elapsedRealtime() - buildTaskStart);


        // 启动任务流
        if (mCurrentProcessRootTaskFlow != null) {
            if (FrameworkLog.isDebug()) {
                FrameworkLog.i(FrameworkLog.TAG_LOADER, "Process: " + TaskUtils.getCurrProcessName(mContext) +
                        ", startup task: " + mCurrentProcessRootTaskFlow.getName());
            }
            // The root listener is attached before start so even a flow that finishes at once
            // still records its time, releases the lock and recycles.
            mCurrentProcessRootTaskFlow.addOnTaskFlowExecuteListener(mRootTaskFlowExecuteListener);
            // Set before start() because the root's finish callback reads it, possibly from
            // another thread.
            mCurrentProcessRootTaskFlowStartTime = SystemClock.elapsedRealtime();
            mCurrentProcessRootTaskFlow.start(handler, executor);

            if (block) {
                // True when the wait lasted at least STARTUP_TIMEOUT, e.g. no release within 3000
                // ms; block time is recorded either way.
                final boolean isTimeout = waitUntilFinish(STARTUP_TIMEOUT);
                if (FrameworkLog.isDebug()) {
                    FrameworkLog.i(FrameworkLog.TAG_LOADER, "Main Thread continue, Block main thread time: ");
                }
                mTaskMonitor.recordBlockTime("BlockTime", SystemClock.elapsedRealtime() - mCurrentProcessRootTaskFlowStartTime);
                // On timeout boot-finish is set here rather than left to a release that may come
                // later.
                if (isTimeout) {
                    RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
                    runtimeContext.setBootFinish(true);
                    if (FrameworkLog.isDebug()) {
                        FrameworkLog.e(FrameworkLog.TAG_LOADER,
                                "Startup Timeout!, timeout setting is " + STARTUP_TIMEOUT);
                    }
                }
            } else {
                // Without blocking the caller returns right after start; later releases only set
                // boot-finish and flip the flags.
                if (FrameworkLog.isDebug()) {
                    FrameworkLog.e(FrameworkLog.TAG_LOADER, "Startup without block!!!!");
                }
            }
        } else {
            // With no root flow neither listener fires, so mOnAllTaskFinishListener is never
            // called.
            if (FrameworkLog.isDebug()) {
                FrameworkLog.i(FrameworkLog.TAG_LOADER,
                        "no startup task for process: " + TaskUtils.getCurrProcessName(mContext));
            }
        }

        if (FrameworkLog.isDebug()) {
            FrameworkLog.i(FrameworkLog.TAG_LOADER,
                    "internalStart cost: " + (SystemClock.elapsedRealtime() - start));
        }
    }


    /**
     * Must be set before the root flow finishes; it is invoked from the root's finish callback
     * with the monitor holding all recorded times and exceptions.
     */
    public void setOnAllTaskFinishListener(OnAllTaskFinishListener onAllTaskFinishListener) {
        mOnAllTaskFinishListener = onAllTaskFinishListener;
    }

    public void start() {
        internalStart(true);
    }

    public void startWithoutBlock() {
        internalStart(false);
    }


    private boolean isDebug() {
        return mDebugFlag;
    }

    /**
     * Cross-flow predecessor checks run when either the HTTPS hook or debug mode is on.
     */
    private boolean isHook() {
        return mHookFlag || mDebugFlag;
    }


    /**
     * Logs each group as a JSON array of PERT-style nodes, only in debug mode; groups come in the
     * fixed order base, business, business async, then the rest, and a fixed group never
     * registered logs an empty array.
     */
    private void printTaskFlow() {
        if (isDebug()) {
            List<String> taskFlowNameList = mTaskPool.getTaskFlowsNameList();

            if (taskFlowNameList != null && taskFlowNameList.size() > 0) {
                for (String taskFlowName : taskFlowNameList) {
                    JSONArray ret = new JSONArray();

                    Set<Task> taskFlow = mTaskPool.getTaskByGroupName(taskFlowName);
                    if (taskFlow != null) {
                        for (Task task : taskFlow) {
                            // Tasks that do not match the current process are left out, so the log
                            // shows only what this process runs.
                            if (!TaskUtils.isMatchProcess(mContext, task.getProcessMode(), task.getCustomProcessNames())) {
                                continue;
                            }
                            // A JSON failure in this block drops only this task from the log; the
                            // rest of the group is still printed.
                            try {
                                JSONObject taskObj = new JSONObject();
                                // id, name and fullName all carry the task name, and the three
                                // estimate fields all carry the execute priority.
                                taskObj.put("id", task.getName());
                                taskObj.put("name", task.getName());
                                taskObj.put("fullName", task.getName());
                                taskObj.put("optimistic", task.getExecutePriority());
                                taskObj.put("pessimistic", task.getExecutePriority());
                                taskObj.put("mostLikely", task.getExecutePriority());

                                if (task.getPredecessorTaskNames() != null && task.getPredecessorTaskNames().length >= 1) {
                                    JSONArray taskNames = new JSONArray();
                                    for (String name : task.getPredecessorTaskNames()) {
                                        taskNames.put(name);
                                    }
                                    taskObj.put("dependsOn", taskNames);
                                }
                                ret.put(taskObj);
                            } catch (Exception e) {
                                // do nothing
                            }
                        }
                    }


                    if (FrameworkLog.isDebug()) {
                        FrameworkLog.i(FrameworkLog.TAG_LOADER, taskFlowName + " PERT " + ret.toString());
                    }
                }
            }
        }
    }


    /**
     * Runs after the root flow finishes: drops the flow and context and clears the singleton
     * pool's name-to-task map, so tasks must be registered again before another build.
     */
    private void recycle() {
        mCurrentProcessRootTaskFlow = null;
        mContext = null;

        if (mTaskPool != null) {
            mTaskPool.clearTasks();
        }
    }

    /**
     * Boot-finish is set on every call, but only the first call while mIsBlockStartup is true
     * notifies; the flag is flipped under the lock, so a waiter that has not yet reached wait sees
     * it and never waits.
     */
    private void releaseWaitFinishLock() {
        RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
        runtimeContext.setBootFinish(true);

        synchronized (sWaitFinishLock) {
            if (FrameworkLog.isDebug()) {
                FrameworkLog.i(FrameworkLog.TAG_LOADER, "releaseWaitFinishLock");
            }

            if (mIsBlockStartup) {
                mIsBlockStartup = false;

                sWaitFinishLock.notifyAll();
            }
        }
    }


    /**
     * Waits on sWaitFinishLock for at most timeout ms and reports whether the full time passed,
     * judged by elapsed time rather than by why wait returned.
     */
    private boolean waitUntilFinish(long timeout) {
        boolean isTimeout = false;
        long start = SystemClock.elapsedRealtime();

        Application app = SourcingBase.getInstance().getApplicationContext();

        boolean isForeground = TaskUtils.isCurrentProcessForegroundCompat(app);
        // A background main process does not wait at all, and the monitor is marked as not in the
        // foreground.
        if (!isForeground && TaskUtils.isInMainProcess(app)) {
            mTaskMonitor.setProcessForeground(false);
            if (FrameworkLog.isDebug()) {
                FrameworkLog.w(FrameworkLog.TAG_LOADER, "main process is background, avoid anr, not wait");
            }

            mIsBlockStartup = false;
        }

        synchronized (sWaitFinishLock) {
            // Both flags are checked under the same lock releaseWaitFinishLock takes, so a release
            // that already happened means no wait and no missed notification.
            if (!mIsStartupFinished && mIsBlockStartup) {
                try {
                    sWaitFinishLock.wait(timeout);
                } catch (InterruptedException e) {
                    FrameworkLog.e(FrameworkLog.TAG_LOADER, "wait lock error", e);
                }
            }

            // Cleared after waiting so any later release only sets boot-finish and skips
            // notifyAll.
            mIsBlockStartup = false;
        }

        long now = SystemClock.elapsedRealtime();
        long cost = now - start;

        // Example: a release after 1200 ms gives cost 1200 and false; no release gives about 3000
        // ms and true; the background path gives about 0 and false.
        if (cost >= timeout) {
            isTimeout = true;
        }

        return isTimeout;
    }

    /**
     * Receives the manager's monitor after the root flow finishes, with the times and exceptions
     * recorded during startup.
     */
    public interface OnAllTaskFinishListener {
        void onFinish(TaskMonitor taskExecuteInfo);
    }

    /**
     * Attached to every sub flow in buildTask, so start() holds the caller at most until a
     * non-blocking flow starts or the root finishes.
     */
    public class SubTaskFlowExecuteListener implements TaskFlow.OnTaskFlowExecuteListener {
        private SubTaskFlowExecuteListener() {
        }

        @Override public void onTaskFlowStart(String name, boolean block) {
            // Blocking flows do nothing here; each non-blocking start calls releaseWaitFinishLock,
            // which notifies only the first time.
            if (!block) {
                TaskManager.this.releaseWaitFinishLock();
                // BuyerApp Only
                SourcingBase runtime = SourcingBase.getInstance();
                if (runtime.getRuntimeContext().isBuyerApp()) {
                    boolean isLowLevelDevice = runtime.getRuntimeContext().isLowLevelDevice();
                    // Both the delay switch and the delay time fall back to false and 0 unless the
                    // device is low-level.
                    boolean isBusinessAsyncDelay = isLowLevelDevice && runtime.getRuntimeContext()
                            .isBusinessAsyncDelay();
                    int businessAsyncDelayTime = isLowLevelDevice ? runtime.getRuntimeContext()
                            .getBusinessAsyncDelayTime() : 0;

                    if (FrameworkLog.isDebug()) {
                        FrameworkLog.i(FrameworkLog.TAG_LOADER, "isLowLevelDevice: " + isLowLevelDevice);
                        FrameworkLog.i(FrameworkLog.TAG_LOADER, "isBusinessAsyncDelay: " + isBusinessAsyncDelay);
                        FrameworkLog.i(FrameworkLog.TAG_LOADER, "businessAsyncDelayTime: " + businessAsyncDelayTime);
                    }

                    // Only the business-async group is delayed, and only for a positive delay;
                    // e.g. a low-level buyer device with delay 500 sleeps 500 ms here.
                    if (isLowLevelDevice && isBusinessAsyncDelay && businessAsyncDelayTime > 0 &&
                            Task.GROUP_BUSINESS_ASYNC.equals(name)) {
                        if (FrameworkLog.isDebug()) {
                            FrameworkLog.i(FrameworkLog.TAG_LOADER,
                                    name + " started, in thread: " + Thread.currentThread().getName());
                        }

                        Looper mainLooper = Looper.getMainLooper();
                        // Skipped on the main thread so this callback never stalls it.
                        if (Thread.currentThread() == mainLooper.getThread()) {
                            return;
                        }
                        if (FrameworkLog.isDebug()) {
                            FrameworkLog.i(FrameworkLog.TAG_LOADER,
                                    name + " delay " + businessAsyncDelayTime + "ms");
                        }

                        try {
                            // The sleep holds the thread that reported the flow start, after the
                            // wait lock has already been released.
                            Thread.sleep(businessAsyncDelayTime);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
        }

        @Override public void onTaskFlowFinish(String name) {

        }

        @Override public void onTaskFinish(String name) {

        }
    }

    /**
     * Attached only to the root flow; its finish marks the end of startup.
     */
    public class RootTaskFlowExecuteListener implements TaskFlow.OnTaskFlowExecuteListener {
        private RootTaskFlowExecuteListener() {
        }

        @Override public void onTaskFlowStart(String name, boolean block) {
        }

        @Override public void onTaskFlowFinish(String name) {
            // Total time runs from mCurrentProcessRootTaskFlowStartTime and is stored under the
            // root flow's name.
            mTaskMonitor.recordTotalTimeCost(name,
                    SystemClock.elapsedRealtime() - mCurrentProcessRootTaskFlowStartTime);
            // Set before the release so a thread that reaches waitUntilFinish later does not wait.
            mIsStartupFinished = true;

            releaseWaitFinishLock();

            if (mOnAllTaskFinishListener != null) {
                mOnAllTaskFinishListener.onFinish(mTaskMonitor);
            }

            // Clearing comes after the listener call, so the listener runs while the pool still
            // holds the tasks.
            recycle();
        }

        @Override public void onTaskFinish(String name) {

        }
    }
}
