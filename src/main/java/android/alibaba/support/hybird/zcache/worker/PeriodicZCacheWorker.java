/*
 * Lets WorkManager trigger AscZCacheWorkManager.runPeriodicWork on the default queue. The call
 * runs synchronously inside doWork and reports success once it returns. If it throws, the future
 * fails through AscWorker.startWork instead.
 */
package android.alibaba.support.hybird.zcache.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import unnamed.AscZCacheWorkManager;

public class PeriodicZCacheWorker extends AscWorker {


    public static final String TAG = "PeriodicZCacheWorker";

    public PeriodicZCacheWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public String getWorkName() {
        return TAG;
    }

    @Override
    public AscWorkerType getWorkerType() {
        return AscWorkerType.NORMAL_ASYNC_WORK;
    }

    @NonNull
    @Override
    public Result doWork() {
        AscZCacheWorkManager.getInstance().runPeriodicWork();
        return Result.success();
    }
}
