/*
 * Stores boolean and string-map values under business keys in one named preference file, going
 * through PreferenceHelper with the application context. Writes run synchronously on the caller's
 * thread. Reads run as async tasks and answer through Callback. Callback receives the default
 * value, or an empty map, when the key is empty or the read fails. Maps are saved by setMap as a
 * JSON object string, and getMap parses them back with getCacheHashMapByKey.
 */
package com.alibaba.hermes.im.util.cache;

import android.content.Context;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.openatm.util.ImLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import unnamed.PreferenceHelper;

/**
 *
 * 基于指定文件名的SP读写操作
 */
public class SpExtraManager {

    /**
     * Every read and write targets this one preference file. The constructor guarantees it is
     * non-empty.
     */
    private final String mFileName;


    /**
     * TextUtils.isEmpty treats null as empty, so a null name also throws IllegalArgumentException.
     */
    public SpExtraManager(String fileName) {
        this.mFileName = fileName;

        if (TextUtils.isEmpty(this.mFileName)) {
            throw new IllegalArgumentException("fileName must not be empty");
        }
    }

    public Context getAppContext() {
        return SourcingBase.getInstance().getApplicationContext();
    }

    /**
     * 保存文件里的biz_key 对应的boolean 值
     *
     * @param bizKey 所属业务 no null
     * @param value  值
     */
    public void putBoolean(String bizKey, boolean value) {
        // A write with an empty key is dropped silently.
        if (TextUtils.isEmpty(bizKey)) {
            return;
        }
        PreferenceHelper.putBooleanInFile(getAppContext(), this.mFileName, bizKey, value);
    }

    /**
     * 获取文件里的biz_key 对应的boolean 值
     *
     * @param bizKey       所属业务 no null
     * @param defaultValue 默认值
     * @param callback     结果回调
     */
    public void getBoolean(final String bizKey, final boolean defaultValue, final Callback<Boolean> callback) {
        // An empty key answers synchronously on the calling thread without starting a task. A
        // non-empty key answers later from the task's callbacks.
        if (TextUtils.isEmpty(bizKey)) {
            if (null != callback) {
                callback.onSuccess(defaultValue);
            }
            return;
        }

        TaskFactory.forJob(new Job<Boolean>() {
            @Override
            public Boolean doJob() {
                return PreferenceHelper.getBooleanFromFile(getAppContext(), mFileName, bizKey, defaultValue);
            }
        }).success(new Success<Boolean>() {
            @Override
            public void result(Boolean result) {
                if (null != callback) {
                    callback.onSuccess(result);
                }
            }
        }).error(new android.nirvana.core.async.contracts.Error() {
            @Override
            public void error(Exception exception) {
                // A failed read is reported through onSuccess with the default value, so callers
                // cannot tell a failure from a stored default.
                if (null != callback) {
                    callback.onSuccess(defaultValue);
                }
            }
        }).fireAsync();
    }

    /**
     * 异步获取文件里的biz_key 对应的map
     */
    public void getMap(final String bizKey, final Callback<Map<String, String>> callback) {
        if (TextUtils.isEmpty(bizKey)) {
            if (null != callback) {
                callback.onSuccess(new HashMap<String, String>());
            }
            return;
        }

        TaskFactory.forJob(new Job<Map<String, String>>() {
            @Override
            public Map<String, String> doJob() {
                // A missing or empty stored string becomes an empty map through
                // getCacheHashMapByKey.
                return getCacheHashMapByKey(PreferenceHelper.getStringFromFile(getAppContext(), mFileName, bizKey));
            }
        }).success(new Success<Map<String, String>>() {
            @Override
            public void result(Map<String, String> result) {
                if (null != callback) {
                    callback.onSuccess(result);
                }
            }
        }).error(new android.nirvana.core.async.contracts.Error() {
            @Override
            public void error(Exception exception) {
                if (null != callback) {
                    callback.onSuccess(new HashMap<String, String>());
                }
            }
        }).fireAsync();
    }

    /**
     * 保存文件里的biz_key 对应的map
     *
     * @param map     要保存的map
     * @param bizKey  所属业务
     */
    public void setMap(HashMap<String, String> map, String bizKey) {
        // A null map or an empty key writes nothing.
        if (null == map || TextUtils.isEmpty(bizKey)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(map);
            // The JSON text replaces any earlier value stored under the same key.
            PreferenceHelper.putStringInFile(getAppContext(), mFileName, bizKey, jsonObject.toString());
        } catch (Exception e) {
            // Debug builds rethrow the error. Other builds swallow it and leave the stored value
            // unchanged.
            if (ImLog.debug()) {
                throw e;
            }
        }
    }

    /**
     * The parameter holds JSON text rather than a key and is reused as the loop variable. Each
     * top-level entry is read with optString, so {"a":"1","b":2} yields a="1" and b="2". Invalid
     * JSON throws in debug builds and returns an empty map otherwise.
     */
    public static HashMap<String, String> getCacheHashMapByKey(String key) {
        HashMap<String, String> cacheHashMap = new HashMap<String, String>();
        if (TextUtils.isEmpty(key)) {
            return cacheHashMap;
        }
        JSONObject json;
        try {
            json = new JSONObject(key);
        } catch (Exception e) {
            if (ImLog.debug()) {
                throw new RuntimeException(e.getMessage());
            }
            return cacheHashMap;
        }
        Iterator<String> sIterator = json.keys();
        while (sIterator.hasNext()) {
            key = sIterator.next();
            cacheHashMap.put(key,json.optString(key));
        }
        return cacheHashMap;
    }

    /**
     * The only callback method: both results and fallback values for failures arrive here.
     */
    public interface Callback<Value> {

        void onSuccess(@NonNull Value value);
    }

    /**
     * File names meant to be passed to the constructor.
     */
    public interface FILE_NAME {
        String TRANSLATE_DEGRADE_TIPS = "_IM_TRANSLATE_DEGRADE_TIPS";
        String SEARCH_SYNC_CID_CURSOR = "_IM_SEARCH_SYNC_CID_CURSOR";

    }

}
