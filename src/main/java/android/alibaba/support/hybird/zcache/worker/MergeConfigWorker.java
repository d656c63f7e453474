/*
 * Merges the outputs of the package and rollback config steps. It reads the packageConfig and
 * rollbackConfig input strings, parses each into one JSON object, and passes that object to
 * MergeConfigParser.merge. Any non-empty list it gets back goes to the push message callback held
 * by AscZCacheWorkManager. The input keys are the same keys PackageConfigWorker and
 * RollbackConfigWorker write as output.
 */
package android.alibaba.support.hybird.zcache.worker;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import unnamed.AscZCacheWorkManager;
import unnamed.Logger4;
import unnamed.MergeConfigParser;

public class MergeConfigWorker extends AscWorker {

    public static final String TAG = "MergeConfigWorker";
    public MergeConfigWorker(@NonNull Context context, @NonNull WorkerParameters params) {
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
        Data inputData = getInputData();
        String packageConfig = null;
        String rollbackConfig = null;
        // Either key may be absent. A null value is then skipped by the isEmpty checks below
        // rather than failing the work.
        if (inputData != null) {
            packageConfig = inputData.getString("packageConfig");
            rollbackConfig = inputData.getString("rollbackConfig");
        }

        JSONObject packageObj = new JSONObject();

        // Each config is parsed in its own try, so malformed JSON in one only drops that key.
        // merge still runs on whatever did parse, even an empty object.
        try {
            if (!TextUtils.isEmpty(packageConfig)) {
                packageObj.put("packageConfig", JSON.parse(packageConfig));
            }
        } catch (Exception e) {
        }

        try {
            if (!TextUtils.isEmpty(rollbackConfig)) {
                packageObj.put("rollbackConfig", JSON.parse(rollbackConfig));
            }
        } catch (Exception e) {
        }

        List<String> mergeResult = MergeConfigParser.merge(packageObj);

        // A null or empty list means there is nothing to push. Every branch, including a missing
        // callback, still ends in success, so none of them makes WorkManager retry.
        if (mergeResult != null && mergeResult.size() > 0) {
            Logger4.j(TAG, TextUtils.join(",", mergeResult));
            if (AscZCacheWorkManager.getInstance().getPushMessageCallback() != null) {
                AscZCacheWorkManager.getInstance().getPushMessageCallback().onPushMessage(mergeResult);
            } else {
                Logger4.j(TAG, "AscZCacheWorkManager.getInstance().getPushMessageCallback() is Null");
            }
        } else {
            Logger4.j(TAG, "MergeConfigResult is empty");
        }

        return Result.success();
    }
}
