/*
 * Runs on the network queue. It takes the zcacheConfig input string, passes it through
 * PackageConfigParser.parse, and returns the parsed text under the packageConfig output key.
 */
package android.alibaba.support.hybird.zcache.worker;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import unnamed.Logger4;
import unnamed.PackageConfigParser;

public class PackageConfigWorker extends AscWorker {
    public static final String TAG = "PackageConfigWorker";
    public PackageConfigWorker(@NonNull Context context, @NonNull WorkerParameters params) {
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
        // With no config there is nothing to parse, so the work fails instead of emitting a
        // packageConfig value.
        if (TextUtils.isEmpty(zcacheConfig)) {
            return Result.failure();
        }
        Logger4.j(TAG, "startHandler ZCache Config");
        String endResult = PackageConfigParser.parse(zcacheConfig);
        if (!TextUtils.isEmpty(endResult)) {
            Logger4.j(TAG, "PackageConfig is:"+endResult);
        } else {
            Logger4.j(TAG, "PackageConfig is empty");
        }

        // A null or empty parse result still counts as success. That value goes out under
        // packageConfig, where MergeConfigWorker's isEmpty check skips it.
        return Result.success(new Data.Builder().putString("packageConfig", endResult).build());
    }
}
