/*
 * Process-wide singleton around a file-backed key/value cache obtained for MODULE_NAME. Entries
 * are keyed either by a plain string or by a request's requestId. Mtop and CDN responses are
 * stored as a JSON envelope with downloadTimestamp, cacheAge, freshAge, source, target and
 * response, which ELCacheHandler reads back and grades. Any other request type stores a single
 * string. If no cache could be obtained, reads return null or false and writes do nothing. Every
 * cache exception is swallowed, so callers see a failure only as a missing value.
 */
package com.alibaba.android.intl.weex.early;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.android.early.module.ELRequest;
import com.taobao.alivfssdk.cache.IAVFSCache;

import org.json.JSONObject;

import unnamed.CacheConfig;
import unnamed.CacheFactory;
import unnamed.FileCache;

public class ELCacheManager {
    public static final String TAG = "Early_CacheManager";
    private final static ELCacheManager sInstance;
    public static final String MODULE_NAME = "AliSourcing_Weex_Cache_Manager";

    private final IAVFSCache mFileCache;
    /**
     * 5 * 1024 * 1024 gives 5,242,880 for the memory limit, and LIMIT_SIZE is four times that:
     * 20,971,520.
     */
    private static final Long FILE_MEMORY_MAX_SIZE = 1024 * 1024 * 5l;
    private static final Long LIMIT_SIZE = FILE_MEMORY_MAX_SIZE * 4;

    static {
        // Created eagerly when the class loads, so getInstance never returns null.
        sInstance = new ELCacheManager();
    }

    private ELCacheManager() {
        FileCache fileCache = CacheFactory.getInstance().cacheForModule(MODULE_NAME);
        if (null != fileCache) {
            final CacheConfig config = new CacheConfig();
            config.memoryMaxSize = FILE_MEMORY_MAX_SIZE;
            config.limitSize = LIMIT_SIZE;
            fileCache.setConfig(config);
            mFileCache = fileCache.getAvfsCache();
        } else {
            // A module with no cache leaves the field null, and every method checks for that.
            mFileCache = null;
        }
    }

    public static ELCacheManager getInstance() {
        return sInstance;
    }

    @Nullable
    public String cacheDataFromRequest(String key) {
        String value = null;
        // Empty keys are skipped and return null without touching the cache.
        if (mFileCache != null && !TextUtils.isEmpty(key)) {
            try {
                value = mFileCache.objectForKey(key, String.class);
            } catch(Exception e) {
            }
        }

        return value;
    }

    public void clear() {
        if(mFileCache != null) {
            try {
                mFileCache.removeAllObject();
            } catch (Exception e) {
            }
        }
    }

    public boolean containObjectForKey(String key) {
        boolean value = false;
        if (mFileCache != null && !TextUtils.isEmpty(key)) {
            try {
                value = mFileCache.containObjectForKey(key);
            } catch (Exception e) {
            }
        }
        return value;
    }

    public void saveDataToCache(String key, String value) {
        // Empty values are not stored, but the key is not checked.
        if (mFileCache != null && !TextUtils.isEmpty(value)) {
            try {
                mFileCache.setObjectForKey(key, value);
            } catch (Exception e) {
            }
        }
    }

    @Nullable
    public String cacheDataFromRequest(ELRequest request) {
        String value = null;
        if (mFileCache != null && request != null) {
            try {
                // The request's requestId is the key, matching where saveDataToCache(JSONObject,
                // ELRequest) writes.
                value = mFileCache.objectForKey(request.requestId, String.class);
            } catch(Exception e) {
            }
        }
        return value;
    }

    public boolean containObjectForKey(ELRequest request) {
        boolean value = false;
        if (mFileCache != null && request != null) {
            try {
                value = mFileCache.containObjectForKey(request.requestId);
            } catch (Exception e) {
            }
        }
        return value;
    }

    /**
     * Mtop (1) and CDN (4) requests are wrapped with their ages and a millisecond timestamp. Any
     * other type stores only fileObject's "file_str" value.
     */
    public void saveDataToCache(JSONObject fileObject, ELRequest request) {
        if (mFileCache != null && request != null) {
            try {
                String fileTag = null;
                if (request.resourceType == 1 || request.resourceType == 4) {
                    // responses without a cache age are not stored
                    if (request.cacheAge != 0) {
                        JSONObject responseObject = new JSONObject();
                        responseObject.putOpt("downloadTimestamp", System.currentTimeMillis());
                        responseObject.putOpt("cacheAge", request.cacheAge);
                        responseObject.putOpt("freshAge", request.freshAge);
                        responseObject.putOpt("source", request.source);
                        responseObject.putOpt("target", request.target);
                        responseObject.putOpt("response", fileObject);
                        mFileCache.setObjectForKey(request.requestId, responseObject.toString());
                    }
                } else {
                    fileTag = fileObject.optString("file_str");
                    mFileCache.setObjectForKey(request.requestId, fileTag);
                }
            } catch (Exception e) {
            }
        }
    }
}
