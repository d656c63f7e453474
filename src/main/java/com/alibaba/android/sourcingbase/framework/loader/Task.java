/*
 * Represents one unit of work as a node in a dependency graph and drives its execution.
 * addSuccessor links two tasks both ways: the successor list is walked after this task finishes,
 * and the predecessor set is what a successor drains before it may start. start moves an idle task
 * to waiting and hands one runnable to either the main-thread Handler or the ExecutorService. That
 * runnable runs the subclass's run(), marks the task finished, notifies successors and then finish
 * listeners, records the time and recycles the links. A task can start once, because start rejects
 * any state other than idle.
 */
package com.alibaba.android.sourcingbase.framework.loader;

import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.framework.util.FrameworkLog;
import com.alibaba.android.sourcingbase.framework.util.MethodTracing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * 一个Task代表一个任务（可以是耗时任务或者非耗时任务）。
 */
public abstract class Task {

    //--- 基础任务 ---//
    public static String GROUP_BASE = "BASE";
    //--- 业务同步任务  ---//
    public static String GROUP_BUSINESS = "BUSINESS";
    //---业务异步任务 ---//
    public static String GROUP_BUSINESS_ASYNC = "BUSINESS_ASYNC";


    public static final int DEFAULT_EXECUTE_PRIORITY = 10; // 默认的任务执行优先级

    /**
     * States move idle to wait (in start), then running and finished (inside the runnable); only
     * idle allows start.
     */
    final static int STATE_IDLE = 0; //任务等待执行
    final static int STATE_RUNNING = 1; // 任务正在执行

    final static int STATE_FINISHED = 2;  // 任务已执行完成
    final static int STATE_WAIT = 3; // 任务等待前置依赖完成

    protected String mName; // Task名字
    private int mExecutePriority = DEFAULT_EXECUTE_PRIORITY;

    private String mTaskFlowName; // 当前Task所在的业务流名字

    //Task最终执行是否需要放在主线程执行
    private boolean mIsInUiThread;
    //默认所有的task都需要在冷启动时完成
    private boolean mIsBlockStartup = true;
    // 用于标示Task执行报错时候的表现,默认执行报异常
    private boolean mCrashWhenException = true;
    // 标示当前task 在哪些进程需要执行，默认都满足
    private int mProcessMode = 255;

    /**
     * Extra process names passed with mProcessMode to TaskUtils.isMatchProcess when TaskBuilder
     * decides whether this task is added in the current process.
     */
    private Set<String> mCustomProcessNames = new HashSet<>();

    protected TaskMonitor mTaskMonitor; //监控器，统计任务执行耗时和异常

    private int mThreadPriority; //线程优先级
    private OnTaskStartListener mOnTaskStartListener; //任务开始监听器
    private List<OnTaskFinishListener> mTaskFinishListeners = new ArrayList<>(); // 任务结束监听器
    /**
     * Volatile because the state is written on the executing thread and read by isRunning,
     * isFinished and start from other threads.
     */
    private volatile int mCurrentState = STATE_IDLE; //任务执行状态

    /**
     * Successors notified in notifyFinished; a successor added twice appears twice here but only
     * once in its own predecessor set.
     */
    private List<Task> mSuccessorList = new ArrayList<>();// 该Task的所有后继任务表

    /**
     * Loses one entry per finished predecessor in onPredecessorFinished, and the task starts when
     * it becomes empty; a task whose set is already empty is never started by a predecessor and
     * needs a direct start call.
     */
    private Set<Task> mPreTaskSet = new HashSet<>(); // 该Task的所有前置任务集合
    /**
     * Names only, stored and returned to callers; this class never turns them into links.
     */
    private List<String> mPreTaskName = new ArrayList<>();

    /**
     * Set once in the constructor from needTiming() and the debug log flag; it gates creation
     * timing and printSegmentCost.
     */
    final boolean debug;
    private long taskCreateTime;
    private long lastSegmentTime;
    private String lastSegmentName;

    /**
     * Built in the first start call and dropped again in recycle.
     */
    private Runnable mInternalRunnable;


    public Task() {
        this("", Process.THREAD_PRIORITY_DEFAULT);
    }

    public Task(String name) {
        this(name, Process.THREAD_PRIORITY_DEFAULT);
    }

    /**
     * needTiming() is overridable and runs here, before any subclass constructor body, so an
     * override must not read subclass fields.
     */
    public Task(String name, int threadPriority) {
        this.mName = name;
        this.mThreadPriority = threadPriority;
        debug = needTiming() && FrameworkLog.isDebug();
        if (debug) {
            initCreateTime();
        }
    }


    /**
     * Takes no priority argument, so mThreadPriority keeps its field default of 0.
     */
    public Task(String name, boolean isInUiThread) {
        this.mName = name;
        mIsInUiThread = isInUiThread;
        debug = needTiming() && FrameworkLog.isDebug();
        if (debug) {
            initCreateTime();
        }
    }

    /**
     * 添加自定义的执行进程
     *
     * @param customProcessName
     */

    public void addCustomProcessName(String customProcessName) {
        mCustomProcessNames.add(customProcessName);
    }

    /**
     * Duplicate listeners (by equals) are ignored, so each listener is called at most once per
     * finish.
     */
    public void addOnTaskFinishListener(OnTaskFinishListener listener) {
        if (!mTaskFinishListeners.contains(listener)) {
            mTaskFinishListeners.add(listener);
        }
    }

    public void addPredecessorTaskName(String taskName) {
        mPreTaskName.add(taskName);
    }

    /**
     * 后继Task添加前置任务
     *
     * @param predecessor
     */
    private void addPredecessor(Task predecessor) {
        // Self-links are rejected on both sides because the task would wait on its own finish and
        // never start.
        if (predecessor == this) {
            throw new RuntimeException("Not support task-self as predecessor!!!!!!");
        }
        mPreTaskSet.add(predecessor);
    }

    /**
     * 给当前Task，添加后继Task
     *
     * @param successor
     */
    public void addSuccessor(Task successor) {
        if (successor == this) {
            throw new RuntimeException("Not support task-self as successor!!!!!!");
        }
        // The successor records this task so it knows what to wait for, and this task keeps the
        // successor so it can notify it later.
        successor.addPredecessor(this);
        mSuccessorList.add(successor);
    }

    /**
     * 是否支持方法追踪，默认为false
     *
     * @return
     */
    public boolean canTracing() {
        return false;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    /**
     * Returns a new array, so changing it does not touch the stored set.
     */
    public String[] getCustomProcessNames() {
        return mCustomProcessNames.toArray(new String[0]);
    }

    public int getExecutePriority() {
        return mExecutePriority;
    }

    public String getName() {
        return mName;
    }

    public String[] getPredecessorTaskNames() {
        return mPreTaskName.toArray(new String[0]);
    }

    /**
     * 返回当前Task的进程模式
     *
     * @return
     */
    public int getProcessMode() {
        return mProcessMode;
    }

    /**
     * 返回当前Task所在的业务流名字
     *
     * @return
     */
    public String getTaskFlowName() {
        return mTaskFlowName;
    }

    /**
     * 当前Task是否阻塞冷启动，默认为true
     *
     * @return
     */
    public boolean isBlockStartup() {
        return mIsBlockStartup;
    }

    /**
     * 当前Task执行异常时是否crash，默认为true
     *
     * @return
     */
    public boolean isCrashWhenException() {
        return mCrashWhenException;
    }

    public boolean isFinished() {
        return mCurrentState == STATE_FINISHED;
    }

    public boolean isRunning() {
        return mCurrentState == STATE_RUNNING;
    }


    public abstract void run();

    /**
     * task是否需要统计耗时，默认需要统计
     *
     * @return true ： 需要统计耗时
     * false： 不需要统计
     */
    public boolean needTiming() {
        return true;
    }

    /**
     * 将信息告知后继任务，并通知结束监听器
     */
    public void notifyFinished(final Handler handler, final ExecutorService executorService) {
        if (!mSuccessorList.isEmpty()) {
            // Successors are ordered by TaskUtils.sort before notification, so the order in which
            // ready successors are scheduled follows that sort, not insertion order.
            TaskUtils.sort(mSuccessorList);

            for (Task successor : mSuccessorList) {
                // Each call removes this task from the successor's predecessor set; the
                // successor's start only posts or submits its runnable, so successors are not run
                // inline here.
                successor.onPredecessorFinished(this, handler, executorService);
            }
        }

        if (!mTaskFinishListeners.isEmpty()) {
            for (OnTaskFinishListener listener : mTaskFinishListeners) {
                listener.onTaskFinish(mName);
            }
            // Cleared after one pass so the listeners fire only once even if notifyFinished is
            // called again.
            mTaskFinishListeners.clear();
        }

    }

    /**
     * Called from inside the runnable, so the listener runs on the thread that executes the task,
     * not on the thread that called start.
     */
    public void notifyStarted() {
        if (mOnTaskStartListener != null) {
            mOnTaskStartListener.onTaskStart(mName);
        }
    }


    /**
     * 在debug模式下打印Task内部自上一分段以来的耗时
     *
     * @param segmentName
     */
    public void printSegmentCost(String segmentName) {
        // Example: a task created at 1000 ms elapsed that calls this at 1250 logs 250 ms from
        // Create_ plus its name; the next call measures from 1250.
        if (debug) {
            long costTime = lastSegmentTime;
            lastSegmentTime = SystemClock.elapsedRealtime();
            costTime = lastSegmentTime - costTime;
            FrameworkLog.i(FrameworkLog.TAG_LOADER, mName + ": SegmentCost [ " + lastSegmentName + "-->> " + segmentName + "]"
                    + " takes " + costTime + "ms");
            lastSegmentName = segmentName;
        }
    }


    public void recordTime(long spendTime) {
        if (mTaskMonitor != null) {
            mTaskMonitor.record(mName, spendTime);
        }
    }

    /**
     * Drops graph links, listeners, the runnable and the monitor so finished tasks stop holding
     * each other; the state stays finished, so start still rejects the task afterwards.
     */
    public void recycle() {
        mPreTaskSet.clear();
        mSuccessorList.clear();
        mTaskFinishListeners.clear();
        mOnTaskStartListener = null;
        mInternalRunnable = null;
        mTaskMonitor = null;
    }

    /**
     * Removes only the predecessor side; the predecessor still lists this task as a successor and
     * will still call onPredecessorFinished, which then has nothing to remove.
     */
    public void removePredecessor(Task predecessor) {
        mPreTaskSet.remove(predecessor);
    }

    /**
     * 设置当前Task发生异常时是否抛出,默认为需要抛出
     *
     * @param crashWhenException
     */
    public void setCrashWhenException(boolean crashWhenException) {
        mCrashWhenException = crashWhenException;
    }

    /**
     * 设置Task的执行优先级
     *
     * @param priority
     */
    public void setExecutePriority(int priority) {
        mExecutePriority = priority;
    }

    /**
     * 设置当前Task是否阻塞冷启动，默认为true
     *
     * @param isBlockStartup
     */
    public void setIsBlockStartup(boolean isBlockStartup) {
        this.mIsBlockStartup = isBlockStartup;
    }

    public void setIsInUiThread(boolean isInUiThread) {
        this.mIsInUiThread = isInUiThread;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setOnTaskStartListener(OnTaskStartListener listener) {
        mOnTaskStartListener = listener;
    }

    public void setPredecessorTaskName(String[] prepreTaskNames) {
        // Null or empty input clears the list; otherwise the array is copied into a new growable
        // list so later addPredecessorTaskName calls still work.
        if (prepreTaskNames != null && prepreTaskNames.length != 0) {
            mPreTaskName = new ArrayList<>(Arrays.asList(prepreTaskNames));
        } else {
            mPreTaskName.clear();
        }

    }

    /**
     * 设置当前Task的进程执行模式，取值见TaskConfig
     */
    public void setProcessMode(int processMode) {
        // Only the low 12 bits are checked: 0x1000 is rejected because those bits are zero, while
        // the default 255 passes.
        if ((processMode & 0xFFF) == 0) {
            throw new IllegalArgumentException("ProcessMode value should be in TaskConfig!");
        }
        mProcessMode = processMode;
    }

    public void setTaskFlowName(String taskFlowName) {
        mTaskFlowName = taskFlowName;
    }

    /**
     * 设置当前Task的监控器
     *
     * @param monitor
     */
    public void setTaskMonitor(TaskMonitor monitor) {
        mTaskMonitor = monitor;
    }

    /**
     * Synchronized so two predecessors finishing at the same moment cannot both pass the idle
     * check; onPredecessorFinished holds the same lock when it calls this.
     */
    public synchronized void start(final Handler mainThreadHandler, final ExecutorService executorService) {

        // A second start, whether from a repeated call or from a dependency cycle reaching the
        // task again, finds a non-idle state and throws.
        if (mCurrentState != STATE_IDLE) {
            throw new RuntimeException("You try to run task " + mName + " twice, is there a circular dependency?");

        }
        // Waiting marks the task as scheduled but not yet executing; running is set only once the
        // runnable actually begins.
        switchState(STATE_WAIT);

        if (mInternalRunnable == null) {
            mInternalRunnable = () -> {

                MethodTracing.startTracing(mName, this);

                // Timing starts on the executing thread, so time spent queued in the Handler or
                // executor is not counted.
                final long startTime = SystemClock.elapsedRealtime();
                notifyStarted();

                // Priority is changed only for background tasks that block startup; see
                // isSetThreadPriority.
                if (isSetThreadPriority()) {
                    try {
                        Process.setThreadPriority(mThreadPriority);
                    } catch (Throwable throwable) {
                        FrameworkLog.e(FrameworkLog.TAG_LOADER, "Process.setThreadPriority error", throwable);
                    }
                }

                switchState(STATE_RUNNING);

                // Pool threads are reused, so the original name is saved here and put back in
                // finally.
                String originThreadName = Thread.currentThread().getName();
                // 设置线程名字 - 增强线程名称
                if (!mIsInUiThread && !TextUtils.isEmpty(mName)) {
                    try {
                        // Example: a pool thread named pool-1-thread-2 running a task named Init
                        // is called pool-1-thread-2_Init while the task runs.
                        String newThreadName = originThreadName + '_' + mName;
                        if (FrameworkLog.isDebug()) {
                            FrameworkLog.d(FrameworkLog.TAG_LOADER, "Use[" + newThreadName + "] insteadof [" + originThreadName + "] as Thread Name!!!!!");
                        }
                        Thread.currentThread().setName(newThreadName);
                    } catch (Throwable throwable) {
                    }
                }
                // When run throws and debug or mCrashWhenException is on, the throwable leaves the
                // runnable after the finally block, so the finished state, successor notification,
                // timing and recycle below are not reached; otherwise the failure is logged and
                // the task finishes normally.
                try {
                    run();

                } catch (Throwable throwable) {
                    if (mTaskMonitor != null) {
                        mTaskMonitor.recordTaskException(mName,throwable);
                    }
                    if (FrameworkLog.isDebug() || isCrashWhenException()) {
                        throw throwable;
                    }else {
                        FrameworkLog.w(FrameworkLog.TAG_LOADER, "Task " + mName + "executed failed, but has set not crash. Current exception will be ignore!!!!!");
                    }
                } finally {
                    try {
                        // 恢复线程名字
                        Thread.currentThread().setName(originThreadName);
                    } catch (Throwable throwable) {
                        // 忽略
                    }
                    // The default priority is restored only when a non-default one could have been
                    // set; a task whose priority is already default skips the call.
                    if (isSetThreadPriority() && mThreadPriority != Process.THREAD_PRIORITY_DEFAULT) {
                        try {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                        } catch (Throwable throwable) {
                            FrameworkLog.e(FrameworkLog.TAG_LOADER, "Process.setThreadPriority error", throwable);
                        }
                    }
                }
                // Finished is set before successors are notified, so any successor that checks
                // this task already sees it finished.
                switchState(STATE_FINISHED);

                // Successors are told before finish listeners, because notifyFinished walks
                // successors first.
                notifyFinished(mainThreadHandler, executorService);
                // The recorded time includes notifyFinished, which mainly schedules successors
                // rather than running them.
                recordTime(SystemClock.elapsedRealtime() - startTime);
                recycle();

                MethodTracing.stopTracing(this);
            };

        }
        // UI-thread tasks go to the main Handler and the rest to the executor, so start returns
        // before the task runs.
        if (mIsInUiThread) {
            mainThreadHandler.post(mInternalRunnable);
        } else {
            executorService.execute(mInternalRunnable);
        }
    }

    /**
     * Public and unchecked: any state can be set, which TaskFlow uses to mark itself running and
     * finished without going through start.
     */
    public void switchState(int newState) {
        mCurrentState = newState;
    }

    private void initCreateTime() {
        if (debug) {
            // Creation time and the first segment start share one timestamp, so the first
            // printSegmentCost measures from construction.
            taskCreateTime = lastSegmentTime = SystemClock.elapsedRealtime();
            lastSegmentName = "Create_" + mName;
        }
    }

    /**
     * 当前Task是否满足需要调整线程优先级
     *
     * @return
     */
    private boolean isSetThreadPriority() {
        // False for UI-thread tasks, so the main thread's priority is never changed, and for
        // non-blocking tasks, so they keep the pool thread's priority.
        return !mIsInUiThread && mIsBlockStartup && TaskUtils.isSupportSetPriority();
    }

    /**
     * 该Task的前置任务执行完毕
     *
     * @param predecessor
     * @param mainThreadHandler
     * @param executorService
     */
    private synchronized void onPredecessorFinished(Task predecessor
            , Handler mainThreadHandler, ExecutorService executorService) {

        // An already empty set means every predecessor has reported or the task was started
        // another way, so a late or repeated notice does nothing.
        if (mPreTaskSet.isEmpty()) {
            return;
        }
        mPreTaskSet.remove(predecessor);
        // Only the last predecessor to finish starts the task; this method and start share the
        // task's lock, so the check and the start are atomic.
        if (mPreTaskSet.isEmpty()) {
            //已没有前置任务，可以开始执行
            start(mainThreadHandler, executorService);
        }
    }

    public interface OnTaskStartListener {
        void onTaskStart(String name);
    }

    public interface OnTaskFinishListener {
        void onTaskFinish(String name);
    }

}
