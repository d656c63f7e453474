/*
 * Adapts WorkManager's ListenableWorker to a plain synchronous doWork contract. startWork wraps a
 * call to doWork in a job and returns a future that completes with doWork's Result, or fails with
 * whatever doWork throws. Each subclass picks the ExecutorHolder queue for that job through
 * getWorkerType. Subclasses therefore just return a Result and never touch the completer
 * themselves.
 */
package android.alibaba.support.hybird.zcache.worker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.nirvana.core.async.Task;
import android.nirvana.core.async.TaskFactory;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import unnamed.ExecutorHolder;

/**
 * @description：异步任务基类
 */
public abstract class AscWorker extends ListenableWorker {
    @SuppressLint("BanKeepAnnotation")
    @Keep
    public AscWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * 获取工作名称
     */
    @NonNull
    public abstract String getWorkName();

    /**
     * 异步任务类型
     */
    public abstract AscWorkerType getWorkerType();

    /**
     * 执行任务
     */
    @NonNull
    @WorkerThread
    public abstract Result doWork();

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // The value the attach lambda returns, getWorkName(), only labels the future for
        // debugging. The Result itself arrives later through completer.set inside the job.
        return CallbackToFutureAdapter.getFuture((CallbackToFutureAdapter.Completer<Result> completer
        ) -> {
            Task.Builder<Void> task = TaskFactory.forJob(() -> {
                // Catching Throwable rather than only Exception means an Error still completes the
                // future instead of leaving it pending. Either branch completes it once.
                try {
                    completer.set(doWork());
                } catch (Throwable throwable) {
                    completer.setException(throwable);
                }
                return null;
            });

            AscWorkerType type = getWorkerType();
            // NETWORK_WORK and DATABASE_WORK get their own queues. NORMAL_ASYNC_WORK, and any
            // constant added later without its own case, falls through to the default queue.
            switch (type) {
                case NETWORK_WORK:
                    task.submit(ExecutorHolder.getNetworkQueue());
                    break;
                case DATABASE_WORK:
                    task.submit(ExecutorHolder.getDatabaseQueue());
                    break;
                //普通异步任务
                case NORMAL_ASYNC_WORK:
                default:
                    task.submit(ExecutorHolder.getDefaultQueue());
                    break;
            }
            return getWorkName();
        });
    }
}
