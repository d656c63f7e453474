/*
 * Runs tasks on a thread pool and delivers their outcome on the main thread. submitTask schedules
 * a task at once or, if its delay before is positive, posts a MSG_DELAYED_START message whose
 * ticket is scheduled when it fires, unless cancelled first. Scheduling wraps the task in a pooled
 * DispatchRunnable, stores that in task.attachment and submits it. run performs the job and posts
 * MSG_RESULT or MSG_ERROR, delayed by the task's delay after. The main handler then invokes the
 * success or error callback, then complete, and recycles the task. The runnable goes back to the
 * pool when run ends.
 */
package unnamed;

import android.nirvana.core.async.Queue;
import android.nirvana.core.async.Task;
import android.nirvana.core.async.TaskDebug;
import android.nirvana.core.async.TaskTicket;
import android.nirvana.core.async.contracts.Complete;
import android.nirvana.core.async.contracts.Success;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 延迟提交，通过message 队列 。移除任务，首先在队列中移除runnable，其次在handler中获取message并移除。
 */
public class TaskQueueImpl implements Queue {

    /**
     * Runnables are taken from and returned to this pool. When acquire returns null,
     * obtainRunnable creates a new one.
     */
    public final ObjectPool<DispatchRunnable> runnablePool = ObjectPool.create(20, true);
    public final ThreadPoolExecutor executor;

    public final Handler mainHandler;

    public TaskQueueImpl(ThreadPoolExecutor executor) {
        this.executor = executor;
        // The handler runs on the main looper, so success, error and complete callbacks, and the
        // submission of delayed tasks, all happen on the main thread.
        this.mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        Object obj = msg.obj;
                        // A delayed start submits the task only if its ticket was not cancelled
                        // meanwhile and the task is still alive. Storing the future lets a later
                        // cancel on the ticket reach the job.
                        if (msg.what == MSG_DELAYED_START && obj instanceof QueuedTicket) {
                            QueuedTicket qt = (QueuedTicket) obj;
                            if (!qt.cancelled && qt.task.isAlive()) {
                                Future future = submitToExecutor(TaskQueueImpl.this, qt.task);
                                qt.future = future;
                            }
                            return true;
                        }
                        if (obj instanceof Task) {
                            switch (msg.what) {
                                case MSG_ERROR:
                                    Task task = (Task) obj;
                                    task.recordTiming("msgCost");
                                    // A task that is no longer alive skips its callbacks but is
                                    // still recycled and has its debug record finished.
                                    if (task.isAlive()) {
                                        android.nirvana.core.async.contracts.Error error = task.getError();
                                        if (error != null)
                                            error.error(task.getException());
                                        task.recordTiming("errorCost");
                                        Complete complete = task.getComplete();
                                        if (complete != null)
                                            complete.complete();
                                        task.recordTiming("completeCost");
                                    }
                                    // An AbstractMethodError from recycle is logged rather than
                                    // propagated, so finishDebug still runs.
                                    try {
                                        task.recycle();
                                    } catch (AbstractMethodError e) {
                                        TaskDebug.logError("handleMessage error onDestroy error", e);
                                    }
                                    task.finishDebug();
                                    return true;
                                case MSG_RESULT:
                                    task = (Task) obj;
                                    task.recordTiming("msgCost");
                                    if (task.isAlive()) {
                                        Success success = task.getSuccess();
                                        if (success != null)
                                            success.result(task.getResult());
                                        task.recordTiming("successCost");
                                        Complete complete = task.getComplete();
                                        if (complete != null)
                                            complete.complete();
                                        task.recordTiming("completeCost");
                                    }
                                    try {
                                        task.recycle();
                                    } catch (AbstractMethodError e) {
                                        TaskDebug.logError("handleMessage onDestroy error", e);
                                    }
                                    task.finishDebug();
                                    return true;
                            }
                        }
                        // Any other message falls through to the Handler's own handleMessage.
                        return false;
                    }
                }
        ) {
            @Override
            public void dispatchMessage(@NonNull Message msg) {
                // LinkageError, the parent of AbstractMethodError, is swallowed during dispatch
                // unless debug mode is on, in which case it is rethrown.
                try {
                    super.dispatchMessage(msg);
                } catch (LinkageError e) {
                    if (TaskQueueImpl.isDebugMode()) {
                        throw e;
                    }
                }
            }
        };
    }

    @Override
    public long activeCount() {
        return executor.getActiveCount();
    }

    @Deprecated
    @Override
    public <T> void add(Task<T> task) {
        // Same effect as submitTask, but the ticket is discarded.
        submitTask(task);
    }

    @Override
    public <T> void cancelTask(Task<T> task) {
        // Cancels by removing the runnable from the executor, cancelling its future without
        // interruption, then removing any result or error message still waiting on the main
        // handler for the task.
        detachRunnable(task).cancelMessages();
    }

    /**
     * The owner is set on every use because the runnable posts results through its owner's handler
     * and recycles itself back to it.
     */
    public <T> DispatchRunnable<T> obtainRunnable(Task<T> task) {
        DispatchRunnable<T> runnable = runnablePool.acquire();
        if (runnable == null) {
            runnable = new DispatchRunnable<>(this);
        }
        runnable.setTask(task);
        runnable.setOwner(this);
        return runnable;
    }

    public <T> void recycleRunnable(DispatchRunnable<T> runnable) {
        try {
            // The finished task lets go of the runnable first: removing or cancelling that task
            // later must not reach the next task the pooled runnable carries.
            if (runnable.task != null && runnable.task.attachment == runnable) {
                runnable.task.attachment = null;
            }
            // Clearing future and task before release keeps a pooled runnable from holding the
            // finished task or its future.
            runnable.future = null;
            runnable.setTask(null);
            runnablePool.release(runnable);
        } catch (Exception ignored) {
        }
    }

    /**
     * A task with no attached runnable gets a fresh one from obtainRunnable. Its future is null,
     * so only the removal steps act on it.
     */
    public final <T> DispatchRunnable detachRunnable(Task<T> task) {
        DispatchRunnable runnable;
        if (task.attachment instanceof DispatchRunnable) {
            runnable = (DispatchRunnable) task.attachment;
        } else {
            runnable = obtainRunnable(task);
        }
        executor.remove(runnable);
        Future future = runnable.future;
        if (future != null) {
            // cancel(false) does not interrupt a job already running; it only stops one that has
            // not started.
            future.cancel(false);
        }
        return runnable;
    }

    public final <T> Future scheduleTask(Task<T> task) {
        DispatchRunnable<T> runnable = obtainRunnable(task);
        // This link is how cancelTask and remove find the runnable later, and the future is kept
        // on the runnable for the same reason.
        task.attachment = runnable;
        Future future = executor.submit(runnable);
        runnable.future = future;
        return future;
    }

    @Override
    public long largestPoolSize() {
        return executor.getLargestPoolSize();
    }

    @Override
    public long poolSize() {
        return executor.getPoolSize();
    }

    @Override
    public <T> void remove(Task<T> task) {
        detachRunnable(task);
    }

    @Override
    public <T> TaskTicket submitTask(Task<T> task) {
        // A positive delay before goes through the main handler; zero or a negative delay submits
        // immediately.
        if (task.getDelayBefore() > 0) {
            // Before the start fires, this cancel removes the pending start message. Afterwards
            // future is set, and super.cancel cancels it with interruption. The cancelled flag
            // also covers a message already being handled.
            QueuedTicket ticket = new QueuedTicket(task) {
                @Override
                public void cancel() {
                    cancelled = true;
                    if (future == null)
                        getHandler(TaskQueueImpl.this).removeMessages(MSG_DELAYED_START, this);
                    super.cancel();
                }
            };
            // The ticket itself is the message object, so it also serves as the key when cancel
            // removes the message.
            Message msg = mainHandler.obtainMessage(MSG_DELAYED_START, ticket);
            mainHandler.sendMessageDelayed(msg, task.getDelayBefore());
            return ticket;
        } else {
            Future future = scheduleTask(task);
            // The immediate ticket holds only the future and no task, so cancelling it acts
            // through the future alone.
            return new QueuedTicket(future);
        }
    }

    @Override
    public long taskCount() {
        return executor.getTaskCount();
    }

    /**
     * Carries one task at a time through the executor. Instances are pooled and reused, so task,
     * owner and future are reset on each cycle.
     */
    public static class DispatchRunnable<T> implements Runnable, Comparable<DispatchRunnable<T>> {


        public Task<T> task;
        public TaskQueueImpl owner;
        public Future future;


        public DispatchRunnable(TaskQueueImpl owner) {
            this.owner = owner;
        }

        @Override
        public int compareTo(DispatchRunnable<T> another) {
            // Ordering follows the tasks' own compareTo, so both runnables must currently hold a
            // task.
            return this.task.compareTo(another.task);
        }


        /**
         * A task with neither error nor complete callbacks is recycled at once and no message is
         * posted. Otherwise the exception is stored on the task and MSG_ERROR is sent, delayed
         * only when delay is positive.
         */
        public void dispatchError(Exception error, long delay) {
            try {
                if (!task.hasErrorOrComplete()) {
                    task.recycle();
                    task.finishDebug();
                    return;
                }
            } catch (Throwable t) {
                // If the callback check itself throws, the error is logged and delivery continues
                // as if callbacks existed.
                TaskDebug.logError("dispatchError Error", t);
            }
            task.setException(error);
            Message msg = getHandler(owner).obtainMessage(MSG_ERROR, task);
            if (delay > 0) {
                getHandler(owner).sendMessageDelayed(msg, delay);
            } else {
                getHandler(owner).sendMessage(msg);
            }
        }

        /**
         * When hasSuccessCallbacks is false, no message is posted, so the handler never runs the
         * success or complete callbacks for this result.
         */
        public void dispatchResult(T result, long delay) {
            try {
                if (!task.hasSuccessCallbacks()) {
                    task.recycle();
                    task.finishDebug();
                    return;
                }
            } catch (Throwable t) {
                TaskDebug.logError("dispatchResult Error", t);
            }
            task.setResult(result);
            Message msg = getHandler(owner).obtainMessage(MSG_RESULT, task);
            if (delay > 0) {
                getHandler(owner).sendMessageDelayed(msg, delay);
            } else {
                getHandler(owner).sendMessage(msg);
            }
        }

        /**
         * Passes the throwable to the default uncaught handler on the current pool thread. run
         * calls this only when TaskDebug is enabled; otherwise such throwables lead to no callback
         * and no message.
         */
        public void handleUncaught(Throwable t) {
            if (t != null) {
                TaskDebug.logError("onHandleUncaughtException", t);
                Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                if (handler != null)
                    handler.uncaughtException(Thread.currentThread(), t);
            }
        }

        public void cancelMessages() {
            // Fields are read once into locals, so both removals use the same task and owner.
            Task<T> localTask = this.task;
            TaskQueueImpl queue = this.owner;
            if (localTask != null && queue != null) {
                try {
                    // Each removal is guarded separately, so a failure in one does not skip the
                    // other.
                    getHandler(queue).removeMessages(MSG_RESULT, localTask);
                } catch (Throwable ignored) {

                }
                try {
                    getHandler(queue).removeMessages(MSG_ERROR, localTask);
                } catch (Throwable ignored) {

                }
            }
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DispatchRunnable)) return false;

            DispatchRunnable that = (DispatchRunnable) o;

            // Equality and the hash depend on the task alone, so runnables carrying the same task
            // are equal whatever their owner or future.
            return task != null ? task.equals(that.task) : that.task == null;

        }

        public void setOwner(@NonNull TaskQueueImpl owner) {
            this.owner = owner;
        }

        public void setTask(@NonNull Task<T> task) {
            this.task = task;
        }


        @Override
        public int hashCode() {
            return task != null ? task.hashCode() : 0;
        }

        @Override
        public void run() {
            // The delay before delivery is read from the task and applied to the result or error
            // message.
            long delay = task.getDelayAfter();
            task.setRunning(true);
            try {
                task.recordTiming("startCost");
                T result = task.getJob().doJob();
                task.recordTiming("doJobCost");
                dispatchResult(result, delay);
            } catch (Exception error) {
                // Only Exception goes to the error callback. Other throwables reach handleUncaught
                // at most, and only in debug.
                dispatchError(error, delay);
                if (TaskDebug.isEnabled()) {
                    TaskDebug.logError("on doJob Error", error);
                }
            } catch (Throwable t) {
                if (TaskDebug.isEnabled()) {
                    handleUncaught(t);
                }
            } finally {
                task.setRunning(false);
                // Recycling clears task, so nothing after this point in run may use it.
                owner.recycleRunnable(this);

            }
        }
    }

    /**
     * Ticket returned by submitTask. The task constructor serves delayed starts, whose future is
     * filled in when the start fires; the future constructor serves immediate submissions.
     */
    public static class QueuedTicket implements TaskTicket {
        public Task task;
        public Future future;
        public boolean cancelled = false;

        public QueuedTicket(Task task) {
            this.task = task;
        }

        public QueuedTicket(Future future) {
            this.future = future;
        }

        @Override
        public void cancel() {
            cancelled = true;
            Future f = future;
            if (f != null) {
                // cancel(true) interrupts the job if it is already running.
                f.cancel(true);
            }
        }
    }

    /**
     * what codes for the main handler: result and error messages carry the Task as obj, and
     * delayed starts carry the QueuedTicket.
     */
    public static final int MSG_DELAYED_START = 7001;
    public static final int MSG_RESULT = 8001;
    public static final int MSG_ERROR = 9001;

    /**
     * Called from the handler callback to schedule a delayed task once its delay has elapsed.
     */
    public static Future submitToExecutor(TaskQueueImpl queue, Task task) {
        return queue.scheduleTask(task);
    }

    public static Handler getHandler(TaskQueueImpl queue) {
        return queue.mainHandler;
    }

    /**
     * Decides only whether LinkageErrors caught during message dispatch are rethrown.
     */
    public static boolean debugMode = false;

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static final void setDebugMode(boolean isDebug) {

        TaskQueueImpl.debugMode = isDebug;
    }
}
