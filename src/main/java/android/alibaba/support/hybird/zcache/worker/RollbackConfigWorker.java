/*
 * Runs on the network queue. It takes the zcacheConfig input string, passes it through
 * RollbackConfigParser.parse, and returns the parsed text under the rollbackConfig output key.
 */
package android.alibaba.support.hybird.zcache.worker;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import unnamed.Logger4;
import unnamed.RollbackConfigParser;

public class RollbackConfigWorker extends AscWorker {
    public static final String TAG = "RollbackConfigWorker";
    public RollbackConfigWorker(@NonNull Context context, @NonNull WorkerParameters params) {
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
        if (inputData != null) {
            zcacheConfig = inputData.getString("zcacheConfig");
        }
        // A missing or empty config fails the work outright, so no rollbackConfig output is
        // produced for it.
        if (TextUtils.isEmpty(zcacheConfig)) {
            return Result.failure();
        }
        Logger4.j(TAG, "startHandler ZCache Config");
        String endResult = RollbackConfigParser.parse(zcacheConfig);
        if (!TextUtils.isEmpty(endResult)) {
            Logger4.j(TAG, "RollbackConfig is:"+endResult);
        } else {
            Logger4.j(TAG, "RollbackConfig is empty");
        }

        // A null or empty parse result still counts as success. MergeConfigWorker's isEmpty check
        // then leaves rollbackConfig out of the object it merges.
        return Result.success(new Data.Builder().putString("rollbackConfig", endResult).build());
    }
}
