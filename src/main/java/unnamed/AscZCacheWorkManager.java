package unnamed;

import android.alibaba.support.hybird.zcache.AscZCacheConfigListener;
import android.alibaba.support.hybird.zcache.worker.MergeConfigWorker;
import android.alibaba.support.hybird.zcache.worker.PackageConfigWorker;
import android.alibaba.support.hybird.zcache.worker.PeriodicZCacheWorker;
import android.alibaba.support.hybird.zcache.worker.RollbackConfigWorker;
import android.alibaba.support.hybird.zcache.worker.ZCacheConfigWorker;
import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the offline-package refresh: on each new config (and periodically) ZCacheConfigWorker
 * finds the config URL, PackageConfigWorker and RollbackConfigWorker read the package and
 * rollback lists from it, and MergeConfigWorker hands the merged list to the push callback.
 */
public class AscZCacheWorkManager implements AscZCacheConfigListener {

    public static final String TAG = "AscZCacheWorkManager";
    public static final String CONFIG_WORK_NAME = "AscZCacheConfigWork";
    public static final String PERIODIC_WORK_NAME = "AscZCachePeriodicWork";
    public static final long PERIODIC_HOURS = 6;

    /**
     * Receives the merged package list ("name@version" entries).
     */
    public interface PushMessageCallback {
        void onPushMessage(List<String> messages);
    }

    private static volatile AscZCacheWorkManager instance;

    private Context context;
    private PushMessageCallback pushMessageCallback;

    public static AscZCacheWorkManager getInstance() {
        if (instance == null) {
            synchronized (AscZCacheWorkManager.class) {
                if (instance == null) {
                    instance = new AscZCacheWorkManager();
                }
            }
        }
        return instance;
    }

    /**
     * Listens to config updates and schedules the periodic refresh.
     */
    public void init(Context context, PushMessageCallback callback) {
        this.context = context.getApplicationContext();
        this.pushMessageCallback = callback;
        AscZCacheConfigControl.getInstance().setListener(this);
        AscZCacheConfigControl.getInstance().start();
        PeriodicWorkRequest periodic = new PeriodicWorkRequest.Builder(PeriodicZCacheWorker.class, PERIODIC_HOURS, TimeUnit.HOURS)
                .setConstraints(networkConstraints())
                .build();
        WorkManager.getInstance(this.context)
                .enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, periodic);
    }

    public PushMessageCallback getPushMessageCallback() {
        return pushMessageCallback;
    }

    public void setPushMessageCallback(PushMessageCallback pushMessageCallback) {
        this.pushMessageCallback = pushMessageCallback;
    }

    @Override
    public void onZCacheConfigUpdate(String config) {
        enqueueConfigWork(config);
    }

    /**
     * Refreshes with the stored config (ZCacheConfigWorker reads it when given none).
     */
    public void runPeriodicWork() {
        enqueueConfigWork(null);
    }

    /**
     * A newer run replaces one still waiting, so only the latest config is worked on.
     */
    public WorkContinuation enqueueConfigWork(String orangeConfig) {
        if (context == null) {
            return null;
        }
        Data.Builder input = new Data.Builder();
        if (orangeConfig != null) {
            input.putString("zcacheOrangeConfig", orangeConfig);
        }
        OneTimeWorkRequest configWork = new OneTimeWorkRequest.Builder(ZCacheConfigWorker.class)
                .setInputData(input.build())
                .build();
        OneTimeWorkRequest packageWork = new OneTimeWorkRequest.Builder(PackageConfigWorker.class)
                .setConstraints(networkConstraints())
                .build();
        OneTimeWorkRequest rollbackWork = new OneTimeWorkRequest.Builder(RollbackConfigWorker.class)
                .setConstraints(networkConstraints())
                .build();
        OneTimeWorkRequest mergeWork = new OneTimeWorkRequest.Builder(MergeConfigWorker.class).build();
        WorkContinuation continuation = WorkManager.getInstance(context)
                .beginUniqueWork(CONFIG_WORK_NAME, ExistingWorkPolicy.REPLACE, configWork)
                .then(Arrays.asList(packageWork, rollbackWork))
                .then(mergeWork);
        continuation.enqueue();
        Logger4.j(TAG, "enqueue zcache config work");
        return continuation;
    }

    private static Constraints networkConstraints() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }
}
