/*
 * Resolves which ZCache config to use and turns it into a string through
 * ZCacheConfigParser.parseConfigUrl on the network queue. It prefers the zcacheOrangeConfig input
 * and otherwise asks AscZCacheConfigControl for its config. The result is emitted under
 * zcacheConfig, the same input key that PackageConfigWorker and RollbackConfigWorker read.
 */
package android.alibaba.support.hybird.zcache.worker;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import unnamed.AscZCacheConfigControl;
import unnamed.Logger4;
import unnamed.ZCacheConfigParser;

public class ZCacheConfigWorker extends AscWorker {
    public static final String TAG = "ZCacheConfigWorker";

    public ZCacheConfigWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public String getWorkName() {
        return TAG;
    }

    @Override
    public AscWorkerType getWorkerType() {
        return AscWorkerType.NETWORK_WORK;
    }

    @NonNull
    @Override
    public Result doWork() {
        Data inputData = getInputData();
        String zcacheConfig = null;
        // An input key that is missing or empty falls back to AscZCacheConfigControl, so a caller
        // can enqueue this worker with no input at all.
        if (inputData == null || TextUtils.isEmpty(inputData.getString("zcacheOrangeConfig"))) {
            zcacheConfig = AscZCacheConfigControl.getInstance().getConfig();
        } else {
            zcacheConfig = inputData.getString("zcacheOrangeConfig");
        }

        // If neither source yields a config, the work fails before parsing.
        if (TextUtils.isEmpty(zcacheConfig)) {
            return Result.failure();
        }
        Logger4.j(TAG, "startHandler ZCache Orange Config");
        Logger4.j(TAG, zcacheConfig);
        String endResult = ZCacheConfigParser.parseConfigUrl(zcacheConfig);

        // Unlike the package and rollback workers, an empty parse result fails here. No empty
        // zcacheConfig value is ever emitted as success.
        if (TextUtils.isEmpty(endResult)) {
            Logger4.j(TAG, "endHandler Result is Empty");
            return Result.failure();
        }
        Logger4.j(TAG, "endHandler Result is:"+endResult);
        return Result.success(new Data.Builder().putString("zcacheConfig", endResult).build());
    }

}
