/*
 * Runs a Job on a Queue with optional callbacks, priority and delays, and can tie the job to an
 * Activity or Fragment through a ContextWatcher. Task.Builder gathers the settings, and its submit
 * methods build a Task and hand it to a queue. Task.submit first calls the start callback, then
 * registers bound tasks with the watcher and passes the task to queue.submitTask, keeping the
 * returned ticket. When the watched context goes away, onContextUnavailable marks the task dead
 * and releases it, and the job and callback getters return null from then on. With TaskDebug
 * enabled, each task collects queue stats, its calling entry and step timings into debugInfo.
 */
package android.nirvana.core.async;

import android.app.Activity;
import android.app.Fragment;
import android.nirvana.core.async.contracts.AsyncContract;
import android.nirvana.core.async.contracts.Complete;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Start;
import android.nirvana.core.async.contracts.Success;
import android.nirvana.core.async.internal.ContextWatcher;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

import unnamed.ExecutorRegistry;

/**
 * 一个基本的 task 事务。
 */
public class Task<T> implements Comparable<Task<T>>, ContextWatcher.ContextUnavailableWatcher {

    /**
     * Set through setResult; getResultOrThrow returns it only when no error was set.
     */
    public T result;

    /**
     * Set through setException; when it is non-null, getResultOrThrow throws it instead of
     * returning the result.
     */
    public Exception error;

    public android.nirvana.core.async.contracts.Error onErrorCallback;

    public Job<T> job;

    public Complete onCompleteCallback;

    /**
     * Handle returned by queue.submitTask; release cancels it.
     */
    public TaskTicket ticket;

    /**
     * The queue the task was submitted to; release and recycle clear this field before calling
     * back into the queue.
     */
    public Queue queue;

    public ContextWatcher contextWatcher;

    public Success<T> onSuccessCallback;

    public Start onStartCallback;

    /**
     * Volatile so that a value set by one thread is seen by others; it is read through isRunning.
     */
    public volatile boolean running;

    /**
     * Cleared by onContextUnavailable, and nothing here sets it back, so a bound task stays dead
     * once its context is gone.
     */
    public volatile boolean contextAlive = true;

    /**
     * True when no ContextWatcher was given; such tasks are always alive, whatever contextAlive
     * holds.
     */
    public final boolean detached;

    /**
     * Created only by recordQueueInfo while debugging is on; recordTiming and finishDebug do
     * nothing while it is null.
     */
    public Map<String, String> debugInfo = null;

    /**
     * Elapsed-realtime of the last timing mark, or -1 until the first mark.
     */
    public long lastTimestamp = -1L;

    /**
     * Marks int arguments meant to take the PRIORITY_ constants; source retention means it is
     * dropped at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Priority {
    }

    /**
     * 默认优先级,数字越大优先级越高
     */
    public int priority;

    /**
     * 最高优先级
     */
    public static final int PRIORITY_HIGHEST = 20;

    /**
     * 默认优先级
     */
    public static final int PRIORITY_DEFAULT = 10;

    /**
     * 低优先级
     */
    public static final int PRIORITY_LOW = 5;

    /**
     * 最低优先级
     */
    public static final int PRIORITY_LOWEST = 1;

    /**
     * 在任务执行前延迟的时间
     */
    public final long delayBefore;

    /**
     * 在任务执行后延迟的时间
     */
    public final long delayAfter;

    /**
     * A free slot for caller data; nothing in this class reads it.
     */
    public Object attachment;

    /**
     * Copies the builder's settings into this task and keeps no reference to the builder, so later
     * changes to the builder do not reach this task.
     */
    public Task(Task.Builder<T> builder) {
        this.job = builder.job;
        this.delayBefore = builder.delayBefore;
        this.delayAfter = builder.delayAfter;
        this.onSuccessCallback = builder.onSuccessCallback;
        this.onErrorCallback = builder.onErrorCallback;
        this.onCompleteCallback = builder.onCompleteCallback;
        this.onStartCallback = builder.onStartCallback;
        this.contextWatcher = builder.contextWatcher;
        this.priority = builder.priority;
        this.detached = contextWatcher == null;
    }

    /**
     * Runs only in debug mode. It labels the queue by identity against the registry's queues (any
     * other queue is "Unknown"), stores the queue's pool counters and starts the timing clock. The
     * stack walk records as taskEntry the first frame whose class name lies outside the async
     * package and outside TaskFactory's package.
     */
    public final void recordQueueInfo(Queue queue) {
        if (TaskDebug.isEnabled()) {
            if (debugInfo == null) {
                debugInfo = new HashMap<>();
            }
            lastTimestamp = SystemClock.elapsedRealtime();
            String queueName = "Unknown";
            if (queue == ExecutorRegistry.getNetworkQueue()) {
                queueName = "Network";
            } else if (queue == ExecutorRegistry.getGlobalQueue()) {
                queueName = "Sync";
            } else if (queue == ExecutorRegistry.getDatabaseQueue()) {
                queueName = "Database";
            } else if (queue == ExecutorRegistry.getDefaultQueue()) {
                queueName = "Default";
            }
            debugInfo.put("taskQueue", queueName);
            if (queue != null) {
                debugInfo.put("poolSize", String.valueOf(queue.poolSize()));
                debugInfo.put("largestPoolSize", String.valueOf(queue.largestPoolSize()));
                debugInfo.put("activeCount", String.valueOf(queue.activeCount()));
                debugInfo.put("taskCount", String.valueOf(queue.taskCount()));
            }

            for (StackTraceElement element : new Throwable().getStackTrace()) {
                if (element == null) {
                    continue;
                }
                String clazz = element.getClassName();
                Package pkg = TaskFactory.class.getPackage();
                if (pkg != null && !clazz.contains("android.nirvana.core.async") && !clazz.contains(pkg.getName())) {
                    debugInfo.put("taskEntry", clazz + "." + element.getMethodName());
                    break;
                }
            }
        }
    }

    /**
     * Drops the job and the success, error and complete callbacks, then cancels the ticket and
     * asks the queue to cancel this task. Each reference is read and nulled before use, so a
     * second call finds nulls and does nothing more. An exception from the ticket's cancel is
     * swallowed.
     */
    public void release() {
        onSuccessCallback = null;
        onErrorCallback = null;
        job = null;
        onCompleteCallback = null;

        TaskTicket ticket = this.ticket;
        this.ticket = null;
        if (ticket != null) {
            try {
                ticket.cancel();
            } catch (Throwable ignore) {
            }
        }
        Queue queue = this.queue;
        this.queue = null;
        if (queue != null) {
            queue.cancelTask(this);
        }
    }

    public long getDelayAfter() {
        return delayAfter;
    }

    public long getDelayBefore() {
        return delayBefore;
    }

    /**
     * The job and callback getters return null once the task is no longer alive, so a caller
     * reading them after the context is gone gets nothing to call into.
     */
    public Complete getComplete() {
        return isAlive() ? this.onCompleteCallback : null;
    }

    public android.nirvana.core.async.contracts.Error getError() {
        return isAlive() ? this.onErrorCallback : null;
    }

    public Exception getException() {
        return this.error;
    }

    public Job<T> getJob() {
        return isAlive() ? this.job : null;
    }

    public int getPriority() {
        return this.priority;
    }

    public T getResult() {
        return this.result;
    }

    public Success<T> getSuccess() {
        return isAlive() ? this.onSuccessCallback : null;
    }

    /**
     * Callback of ContextWatcher.ContextUnavailableWatcher. A bound task releases itself; a
     * detached task only records the flag, which isAlive ignores for detached tasks.
     */
    @Override
    public void onContextUnavailable() {
        contextAlive = false;
        if (!detached) {
            release();
        }
    }

    /**
     * True only for an alive task with at least one of the success, complete or error callbacks
     * set.
     */
    public boolean hasAnyCallback() {
        return isAlive() && (
                this.onSuccessCallback != null ||
                        this.onCompleteCallback != null ||
                        this.onErrorCallback != null
        );
    }

    public boolean hasErrorOrComplete() {
        return isAlive() && (
                this.onCompleteCallback != null ||
                        this.onErrorCallback != null
        );
    }

    /**
     * The complete callback counts here, as it also does in hasErrorOrComplete.
     */
    public boolean hasSuccessCallbacks() {
        return isAlive() && (this.onSuccessCallback != null || this.onCompleteCallback != null);
    }

    public boolean isAlive() {
        return detached || contextAlive;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Throws the stored error if there is one; otherwise it returns the result, which is null if
     * none was set.
     */
    public T getResultOrThrow() throws Exception {
        if (this.error != null) {
            throw error;
        } else {
            return this.result;
        }
    }

    /**
     * Orders higher priority first: with priorities 20 and 10, the task with 20 returns -1 and
     * sorts ahead in an ascending order such as a priority queue's. Equal priorities compare as 0,
     * and a null argument gives 1.
     */
    @Override
    public int compareTo(Task<T> o) {
        if (o == null) {
            return 1;
        } else if (this.priority < o.priority) {
            return 1;
        } else if (this.priority > o.priority) {
            return -1;
        }
        return 0;
    }

    /**
     * Takes the task out of its queue, releases the context watcher and drops the job and
     * callbacks. Unlike release, it removes the task rather than cancelling it, and it leaves the
     * ticket alone.
     */
    public void recycle() {
        Queue queue = this.queue;
        this.queue = null;
        if (queue != null) {
            queue.remove(this);
        }
        ContextWatcher watcher = this.contextWatcher;
        if (watcher != null) {
            watcher.release();
        }
        onSuccessCallback = null;
        onErrorCallback = null;
        job = null;
        onCompleteCallback = null;
    }

    /**
     * 将task提交到指定队列执行。绑定了上下文的task在上下文不可用时不会提交。
     */
    public Task<T> submit(Queue queue) {
        // The start callback runs before the context check, so it fires even when a bound task
        // ends up not being submitted.
        Start onStart = this.onStartCallback;
        if (onStart != null) {
            onStart.start();
        }
        // A bound task is submitted only if the watcher accepts it; if watch returns false, the
        // task is returned with no queue or ticket.
        if (!detached) {
            ContextWatcher watcher = this.contextWatcher;
            if (watcher == null || !watcher.watch(this)) {
                return this;
            }
        }
        this.queue = queue;
        ticket = queue.submitTask(this);
        // Measures the time from the recordQueueInfo mark to here, which covers the queue's
        // submitTask call.
        recordTiming("submitCost");
        return this;
    }

    public void setException(Exception error) {
        this.error = error;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Stores the milliseconds since the previous mark under monitorName, then moves the mark. With
     * a mark at 5000 and the clock at 5012, "12" is stored; when no mark exists yet, the call
     * stores 0.
     */
    public void recordTiming(String monitorName) {
        if (TaskDebug.isEnabled()) {
            Map<String, String> debugInfo = this.debugInfo;
            if (debugInfo == null) {
                return;
            }
            long timestamp = SystemClock.elapsedRealtime();
            if (lastTimestamp == -1) {
                lastTimestamp = timestamp;
            }
            long elapsedTime = timestamp - lastTimestamp;
            debugInfo.put(monitorName, String.valueOf(elapsedTime));
            lastTimestamp = timestamp;
        }
    }

    /**
     * Passes the collected info to the listener, with taskEntry taken out of the map and handed
     * over on its own, then logs the rest. Any throwable, including one from the listener, is
     * swallowed.
     */
    public void finishDebug() {
        if (TaskDebug.isEnabled()) {
            try {
                Map<String, String> debugInfo = this.debugInfo;
                if (debugInfo == null) {
                    return;
                }
                String clazz = debugInfo.remove("taskEntry");
                TaskDebug.TaskDebugListener waitObj = TaskDebug.listener;
                if (waitObj != null) {
                    waitObj.onTaskDebugFinished(clazz, debugInfo);
                }
                TaskDebug.logError(debugInfo.toString(), null);
            } catch (Throwable ignore) {
            }
        }
    }

    public static void recordQueue(Task task, Queue queue) {
        task.recordQueueInfo(queue);
    }

    public static Map getDebugInfo(Task task) {
        return task.debugInfo;
    }

    /**
     * Task 生成辅助类
     *
     * @param <T> 最终业务结果类型
     */
    public static class Builder<T> {

        public long delayBefore = 0L;

        public long delayAfter = 0L;

        public Success<T> onSuccessCallback;

        public Job<T> job;

        public Complete onCompleteCallback;

        public android.nirvana.core.async.contracts.Error onErrorCallback;

        public Start onStartCallback;

        /**
         * Stays null for tasks not tied to a page, and the Task built from this builder is then
         * detached.
         */
        public ContextWatcher contextWatcher;

        public int priority = Task.PRIORITY_DEFAULT;

        /**
         * Stored only while debugging is on (see withDebugExtra), and copied into debugInfo as
         * taskDebugExtra at submit.
         */
        public String debugExtra;

        public Builder() {
        }

        /**
         * 任务在执行结束后的延迟时间
         */
        public Builder<T> delayAfter(long delayAfter) {
            this.delayAfter = delayAfter;
            return this;
        }

        /**
         * 任务在执行开始前的延迟时间
         */
        public Builder<T> delayBefore(long delayBefore) {
            this.delayBefore = delayBefore;
            return this;
        }

        /**
         * 指定任务的完成回调。
         *
         * @param callback 任务完成回调
         */
        public Builder<T> onComplete(Complete callback) {
            this.onCompleteCallback = callback;
            return this;
        }

        /** Call forms of onComplete. */
        public Builder<T> onFinally(Complete callback) {
            return onComplete(callback);
        }

        public Builder<T> whenDone(Complete callback) {
            return onComplete(callback);
        }

        /**
         * 指定任务的异常回调。
         *
         * @param callback 执行异常回调
         */
        public Builder<T> onError(android.nirvana.core.async.contracts.Error callback) {
            this.onErrorCallback = callback;
            return this;
        }

        /**
         * 指定任务执行线程池优先级
         */
        public Builder<T> withPriority(@Priority int priority) {
            this.priority = priority;
            return this;
        }

        /**
         * @param debugExtra 调试额外数据，
         */
        public Builder<T> withDebugExtra(String debugExtra) {
            // The debug switch is read when this method is called, so an extra set before
            // debugging is turned on is dropped.
            if (TaskDebug.isEnabled()) {
                this.debugExtra = debugExtra;
            }
            return this;
        }

        /**
         * 执行开始前的回调。
         *
         * @param callback 任务开始前的回调
         */
        public Builder<T> onStart(Start callback) {
            this.onStartCallback = callback;
            return this;
        }

        /**
         * 任务执行成功回调。
         *
         * @param callback 任务成功回调
         */
        public Builder<T> onSuccess(Success<T> callback) {
            this.onSuccessCallback = callback;
            return this;
        }

        /**
         * 同步执行task
         */
        @Deprecated
        public Task<T> executeSync() {
            // In debug mode any delay is rejected; otherwise the task goes to the global queue,
            // the one recordQueueInfo labels "Sync".
            if (TaskDebug.isEnabled() && (delayBefore > 0 || delayAfter > 0)) {
                throw new IllegalStateException("同步操作不支持延迟执行操作，请检查是否有设置beforeDoJobDelayed 或者 afterDoJobDelayed");
            }
            return submit(ExecutorRegistry.getGlobalQueue());
        }

        /**
         * 提交task并指定执行的job线程池。
         *
         * @param queue 指定执行的任务队列
         */
        /** Runs the job on the given queue (the same as submit). */
        public Task<T> startOn(Queue queue) {
            return submit(queue);
        }

        /**
         * Builds a new Task on each call, so one builder can launch several tasks sharing the same
         * job and callbacks. A null queue is logged and the task is returned unsubmitted, so its
         * start callback is not called either. In debug mode the queue info is recorded before
         * submission, which starts the submitCost timing here.
         */
        public Task<T> submit(Queue queue) {
            Task task = new Task<T>(this);
            if (queue == null) {
                TaskDebug.logError("task source queue is null ", null);
                return task;
            } else if (TaskDebug.isEnabled()) {
                Task.recordQueue(task, queue);
                if (!TextUtils.isEmpty(debugExtra)) {
                    if (Task.getDebugInfo(task) != null) {
                        Task.getDebugInfo(task).put("taskDebugExtra", debugExtra);
                    }
                }
            }
            return task.submit(queue);
        }

        /**
         * 使用默认线程池执行。
         */
        public Task<T> execute() {
            return executeDefault();
        }

        /**
         * 使用默认线程池执行。
         */
        public Task<T> executeDefault() {
            return submit(ExecutorRegistry.getDefaultQueue());
        }

        /**
         * 使用网络线程池执行。
         */
        public Task<T> executeNetwork() {
            return submit(ExecutorRegistry.getNetworkQueue());
        }

        // The names most callers use for the callbacks and the submits above.
        public Builder<T> success(Success<T> callback) {
            return onSuccess(callback);
        }

        public Builder<T> setListener(Success<T> callback) {
            return onSuccess(callback);
        }

        public Builder<T> priority(@Priority int priority) {
            return withPriority(priority);
        }

        public Builder<T> error(android.nirvana.core.async.contracts.Error callback) {
            return onError(callback);
        }

        public Builder<T> complete(Complete callback) {
            return onComplete(callback);
        }

        public Builder<T> onFailure(android.nirvana.core.async.contracts.Error callback) {
            return onError(callback);
        }

        public Task<T> start() {
            return executeDefault();
        }

        public Task<T> submit() {
            return executeDefault();
        }

        public Task<T> fire() {
            return executeDefault();
        }

        public Task<T> fireAsync() {
            return executeDefault();
        }

        public Task<T> fireNetworkAsync() {
            return executeNetwork();
        }

        public Task<T> execute(Queue queue) {
            return submit(queue);
        }

        public Task<T> fire(Queue queue) {
            return submit(queue);
        }

        public Task<T> executeOn(Queue queue) {
            return submit(queue);
        }

        public Task<T> runOn(Queue queue) {
            return submit(queue);
        }

        public Task<T> submitOn(Queue queue) {
            return submit(queue);
        }

        public Task<T> fireOn(Queue queue) {
            return submit(queue);
        }

        public Task<T> fireNetwork() {
            return executeNetwork();
        }

        public Task<T> executeOnNetwork() {
            return executeNetwork();
        }

        public Task<T> fireDbAsync() {
            return executeDatabase();
        }

        /**
         * 使用数据库线程池执行。
         */
        public Task<T> executeDatabase() {
            return submit(ExecutorRegistry.getDatabaseQueue());
        }

        public static <T> Task.Builder<T> create() {
            return new Task.Builder<>();
        }

        /**
         * A null activity leaves the watcher unset, which gives a detached task that runs
         * regardless of any page.
         */
        public static <T> Task.Builder<T> forActivityJob(Activity activity, Job<T> job) {
            Task.Builder<T> builder = create();
            builder.job = job;
            if (activity != null) {
                builder.contextWatcher = new ContextWatcher(activity);
            }
            return builder;
        }

        public static <T> Task.Builder<T> forSupportFragmentJob(androidx.fragment.app.Fragment fragment, Job<T> job) {
            Task.Builder<T> builder = create();
            builder.job = job;
            if (fragment != null) {
                builder.contextWatcher = new ContextWatcher(fragment);
            }
            return builder;
        }

        public static <T> Task.Builder<T> forFragmentActivityJob(FragmentActivity activity, Job<T> job) {
            Task.Builder<T> builder = create();
            builder.job = job;
            if (activity != null) {
                builder.contextWatcher = new ContextWatcher(activity);
            }
            return builder;
        }

        public static <T> Task.Builder<T> forFragmentJob(Fragment fragment, Job<T> job) {
            Task.Builder<T> builder = create();
            builder.job = job;
            if (fragment != null) {
                builder.contextWatcher = new ContextWatcher(fragment);
            }
            return builder;
        }

        public static <T> Task.Builder<T> forJob(Job<T> job) {
            Task.Builder<T> builder = create();
            builder.job = job;
            return builder;
        }

        /**
         * The contract acts as job, success callback and error callback at once, and a non-null
         * activity binds the task to it.
         */
        public static <T> Task.Builder<T> forActivity(Activity activity, AsyncContract<T> contract) {
            Task.Builder<T> builder = create();
            builder.job = contract;
            builder.onSuccessCallback = contract;
            builder.onErrorCallback = contract;
            if (activity != null) {
                builder.contextWatcher = new ContextWatcher(activity);
            }
            return builder;
        }

        public static <T> Task.Builder<T> forSupportFragment(androidx.fragment.app.Fragment fragment, AsyncContract<T> contract) {
            Task.Builder<T> builder = create();
            builder.job = contract;
            builder.onSuccessCallback = contract;
            builder.onErrorCallback = contract;
            if (fragment != null) {
                builder.contextWatcher = new ContextWatcher(fragment);
            }
            return builder;
        }

        public static <T> Task.Builder<T> forFragmentActivity(FragmentActivity activity, AsyncContract<T> contract) {
            Task.Builder<T> builder = create();
            builder.job = contract;
            builder.onSuccessCallback = contract;
            builder.onErrorCallback = contract;
            if (activity != null) {
                builder.contextWatcher = new ContextWatcher(activity);
            }
            return builder;
        }

        public static <T> Task.Builder<T> forFragment(Fragment fragment, AsyncContract<T> contract) {
            Task.Builder<T> builder = create();
            builder.job = contract;
            builder.onSuccessCallback = contract;
            builder.onErrorCallback = contract;
            if (fragment != null) {
                builder.contextWatcher = new ContextWatcher(fragment);
            }
            return builder;
        }

        /**
         * Works like forActivity but with no context, so the task is detached.
         */
        public static <T> Task.Builder<T> forContract(AsyncContract<T> contract) {
            Task.Builder<T> builder = create();
            builder.job = contract;
            builder.onSuccessCallback = contract;
            builder.onErrorCallback = contract;
            return builder;
        }
    }
}
