/*
 * Stores web-view switches, counts, delays and list strings in one named SharedPreferences file
 * behind a lazily created singleton. Getters read each key through PreferenceHelper with a fixed
 * default, while setters only stage values in one shared editor that commit() later applies. Two
 * stored JSON-array strings become CopyOnWriteArrayLists, with built-in fallbacks when nothing is
 * stored. Every path gets its Context from SourcingBase, so that must be ready before any call.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

/**
 * 终端配置管理SP文件
 */
public class UcWebViewConfigPrefs {

    /**
     * Double-checked locking: the unsynchronized null check keeps later calls lock-free, and the
     * second check inside the lock stops two racing first callers from both creating an instance.
     */
    public static UcWebViewConfigPrefs getInstance() {
        if (instance == null) {
            synchronized (UcWebViewConfigPrefs.class) {
                if (instance == null) {
                    instance = new UcWebViewConfigPrefs();
                }
            }
        }

        return instance;
    }

    /**
     * All getters and the shared editor use this file name, so changing it makes previously stored
     * values unreachable.
     */
    public static final String SP_FILE_NAME = "sp_uc_webview_config";

    /**
     * These strings are the stored keys; renaming one leaves old values under the old key, and the
     * getters fall back to their defaults.
     */
    public static final String KEY_DEVICE_BRAND_LIST = "deviceBrandList";
    public static final String KEY_DEVICE_MODEL_LIST = "deviceModelList";
    public static final String KEY_IS_LOAD_UC_CORE = "isLoadUcCore";
    // 是否开启zcache灰度的开关
    public static final String KEY_IS_ENABLE_ZCCACHE_GRAY = "isEnableZCcacheGray";
    public static final String KEY_ASYNC_INIT_UC_CORE_TIME = "asyncInitUcCoreTime";
    public static final String KEY_IS_USE_SYSTEM_WEBVIEW = "isUseSystemWebView";
    public static final String KEY_IS_ENABLE_MULTI_PROCESS = "isEnableMultiProcess";
    public static final String KEY_IS_ENABLE_GPU_PROCESS = "isEnableGPUProcess";
    public static final String KEY_IS_ENABLE_PRE_INIT_EARLY_PREFETCH = "isEnablePreInitEarlyPrefetch";
    public static final String KEY_MAX_HYBRID_STACK_COUNT = "maxHybridStackCount";
    public static final String KEY_MAX_HYBRID_STACK_COUNT_BY_LOW_DEVICE = "maxHybridStackCountByLowDevice";
    public static final String KEY_DELAY_AUTO_LOGIN_TIME = "delayAutoLoginTime";
    public static final String KEY_SRPAGE_EARLY_CONFIG = "SRPageEarlyConfig";
    public static final String KEY_DISABLE_SSR_PAGE_SNAPSHOT = "disableSSRPageSnapshot";
    public static final String KEY_DISABLE_PRE_RENDER_WEBVIEW = "disablePreRenderWebVIew";

    public static final String KEY_SSR_PAGE_WHITE_LIST = "ssrPageWhiteList";
    public static final String KEY_SSR_PAGE_MAX_DOWNLOAD_COUNT = "ssrPageMaxDownloadCount";
    public static final String KEY_SNAPSHOT_MIN_BODY_SIZE = "snapshotMinBodySize";
    public static final String KEY_SSR_PAGE_DOWNLOAD_INTERVAL_MILL_TIME = "ssrPageDownloadIntervalMillTime";
    public static final String KEY_SSR_PAGE_DETECT_ZCACHE_LIST = "ssrPageDetectZCacheList";

    /**
     * Null until the first setter runs. After that every setter puts into this same editor, so
     * several changes can be batched before one commit().
     */
    public SharedPreferences.Editor editor = null;
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    public static volatile UcWebViewConfigPrefs instance;

    /**
     * Like every setter here, this only stages the value, which reaches the file only after
     * commit(). Any exception while getting the editor or putting is dropped without a trace.
     */
    public void setLoadUcCore(boolean loadUcCore) {
        try {
            getEditor().putBoolean(KEY_IS_LOAD_UC_CORE, loadUcCore);
        } catch (Exception e) {
        }
    }

    public boolean isLoadUcCore() {
        // An absent key reads as true, so the flag is on until something stores false.
        return PreferenceHelper.getBooleanFromFile(getContext(), SP_FILE_NAME, KEY_IS_LOAD_UC_CORE, true);
    }

    /**
     * 设置是否开启zcache灰度的开关
     */
    public void setEnableZCcacheGray(boolean yesOrno) {
        try {
            getEditor().putBoolean(KEY_IS_ENABLE_ZCCACHE_GRAY, yesOrno);
        } catch (Exception e) {
        }
    }

    /**
     * 获取是否开启zcache灰度的开关的状态
     */
    public boolean isEnableZCcacheGray() {
        // Unlike isLoadUcCore, this defaults to false when nothing is stored.
        return PreferenceHelper.getBooleanFromFile(getContext(), SP_FILE_NAME, KEY_IS_ENABLE_ZCCACHE_GRAY, false);
    }

    public int getAsyncInitUcCoreTime(){
        // Returns 3000 when the key has never been stored.
        return PreferenceHelper.getIntFromFile(getContext(), SP_FILE_NAME, KEY_ASYNC_INIT_UC_CORE_TIME, 3000);
    }

    public void setAsyncInitUcCoreTime(int delay) {
        try {
            getEditor().putInt(KEY_ASYNC_INIT_UC_CORE_TIME, delay);
        } catch (Exception e) {
        }
    }

    public void setUseSystemWebView(boolean isUseSystemWebView) {
        try {
            getEditor().putBoolean(KEY_IS_USE_SYSTEM_WEBVIEW, isUseSystemWebView);
        } catch (Exception e) {
        }
    }

    public boolean isUseSystemWebView() {
        return PreferenceHelper.getBooleanFromFile(getContext(), SP_FILE_NAME, KEY_IS_USE_SYSTEM_WEBVIEW, false);
    }

    public boolean isEnableMultiProcess() {
        // This and isEnableGPUProcess both default to true, so only an explicit false turns them
        // off.
        return PreferenceHelper.getBooleanFromFile(getContext(), SP_FILE_NAME, KEY_IS_ENABLE_MULTI_PROCESS, true);
    }

    public void setEnableMultiProcess(boolean enableMultiProcess) {
        try {
            getEditor().putBoolean(KEY_IS_ENABLE_MULTI_PROCESS, enableMultiProcess);
        } catch (Exception e) {
        }
    }

    public boolean isEnableGPUProcess() {
        return PreferenceHelper.getBooleanFromFile(getContext(), SP_FILE_NAME, KEY_IS_ENABLE_GPU_PROCESS, true);
    }

    public void setEnableGPUProcess(boolean enableGPUProcess) {
        try {
            getEditor().putBoolean(KEY_IS_ENABLE_GPU_PROCESS, enableGPUProcess);
        } catch (Exception e) {
        }
    }

    public boolean isEnablePreInitEarlyPrefetch() {
        return PreferenceHelper.getBooleanFromFile(getContext(), SP_FILE_NAME, KEY_IS_ENABLE_PRE_INIT_EARLY_PREFETCH, true);
    }

    public void setEnablePreInitEarlyPrefetch(boolean enablePreInitEarlyPrefetch) {
        try {
            getEditor().putBoolean(KEY_IS_ENABLE_PRE_INIT_EARLY_PREFETCH, enablePreInitEarlyPrefetch);
        } catch (Exception e) {
        }
    }

    public int getMaxHybridStackCount() {
        // Both stack-count limits default to 3 when unset.
        return PreferenceHelper.getIntFromFile(getContext(), SP_FILE_NAME, KEY_MAX_HYBRID_STACK_COUNT, 3);
    }

    public void setMaxHybridStackCount(int maxHybridStackCount) {
        try {
            getEditor().putInt(KEY_MAX_HYBRID_STACK_COUNT, maxHybridStackCount);
        } catch (Exception e) {
        }
    }

    public int getMaxHybridStackCountByLowDevice() {
        return PreferenceHelper.getIntFromFile(getContext(), SP_FILE_NAME, KEY_MAX_HYBRID_STACK_COUNT_BY_LOW_DEVICE, 3);
    }

    public void setMaxHybridStackCountByLowDevice(int maxHybridStackCountByLowDevice) {
        try {
            getEditor().putInt(KEY_MAX_HYBRID_STACK_COUNT_BY_LOW_DEVICE, maxHybridStackCountByLowDevice);
        } catch (Exception e) {
        }
    }

    public int getDelayAutoLoginTime() {
        // Defaults to -1 when the key is unset; the setter does not reject negative values either.
        return PreferenceHelper.getIntFromFile(getContext(), SP_FILE_NAME, KEY_DELAY_AUTO_LOGIN_TIME, -1);
    }

    public void setDelayAutoLoginTime(int delay) {
        try {
            getEditor().putInt(KEY_DELAY_AUTO_LOGIN_TIME, delay);
        } catch (Exception e) {
        }
    }

    public int getSRPageEarlyConfig() {
        // Defaults to 0 when unset.
        return PreferenceHelper.getIntFromFile(getContext(), SP_FILE_NAME, KEY_SRPAGE_EARLY_CONFIG, 0);
    }

    public void setSRPageEarlyConfig(int value) {
        try {
            getEditor().putInt(KEY_SRPAGE_EARLY_CONFIG, value);
        } catch (Exception e) {
        }
    }

    public boolean isDisableSSRPageSnapshot() {
        return PreferenceHelper.getBooleanFromFile(getContext(), SP_FILE_NAME, KEY_DISABLE_SSR_PAGE_SNAPSHOT, false);
    }

    public void setDisableSSRPageSnapshot(boolean disable) {
        try {
            getEditor().putBoolean(KEY_DISABLE_SSR_PAGE_SNAPSHOT, disable);
        } catch (Exception e) {
        }
    }

    public boolean isDisablePreRenderWebView() {
        return PreferenceHelper.getBooleanFromFile(getContext(), SP_FILE_NAME, KEY_DISABLE_PRE_RENDER_WEBVIEW, false);
    }

    public void setDisablePreRenderWebView(boolean disable) {
        try {
            getEditor().putBoolean(KEY_DISABLE_PRE_RENDER_WEBVIEW, disable);
        } catch (Exception e) {
        }
    }

    public CopyOnWriteArrayList<String> getSsrPageWhiteList() {
        // Reads the raw stored string; defaults and parsing, including the app-dependent fallback,
        // live in parseWhiteList.
        String urls = PreferenceHelper.getStringFromFile(getContext(), SP_FILE_NAME, KEY_SSR_PAGE_WHITE_LIST);
        return parseWhiteList(urls);
    }

    public void setSsrPageWhiteList(String whiteList) {
        try {
            // Stored as given without validation, so a string that is not a JSON array makes
            // getSsrPageWhiteList return null later.
            getEditor().putString(KEY_SSR_PAGE_WHITE_LIST, whiteList);
        } catch (Exception e) {
        }
    }

    public int getSsrPageMaxDownloadCount() {
        // Defaults to 1 when unset.
        return PreferenceHelper.getIntFromFile(getContext(), SP_FILE_NAME, KEY_SSR_PAGE_MAX_DOWNLOAD_COUNT, 1);
    }

    public void setSsrPageMaxDownloadCount(int count) {
        try {
            getEditor().putInt(KEY_SSR_PAGE_MAX_DOWNLOAD_COUNT, count);
        } catch (Exception e) {
        }
    }

    public int getSnapshotMinBodySize() {
        // The default is 1024 * 10 = 10240 when unset.
        return PreferenceHelper.getIntFromFile(getContext(), SP_FILE_NAME, KEY_SNAPSHOT_MIN_BODY_SIZE, 1024 * 10);
    }

    public void setSnapshotMinBodySize(int minBodySize) {
        try {
            getEditor().putInt(KEY_SNAPSHOT_MIN_BODY_SIZE, minBodySize);
        } catch (Exception e) {
        }
    }

    public int getSsrPageDownloadIntervalMillTime() {
        // The default is 30000 when unset.
        return PreferenceHelper.getIntFromFile(getContext(), SP_FILE_NAME, KEY_SSR_PAGE_DOWNLOAD_INTERVAL_MILL_TIME, 30000);
    }

    public void setSsrPageDownloadIntervalMillTime(int milleSeconds) {
        try {
            getEditor().putInt(KEY_SSR_PAGE_DOWNLOAD_INTERVAL_MILL_TIME, milleSeconds);
        } catch (Exception e) {
        }
    }

    public CopyOnWriteArrayList<String> getSsrPageDetectZCacheList() {
        // Parsed by parseDetectList, which substitutes a fixed two-entry list when nothing is
        // stored.
        String strJsonArray = PreferenceHelper.getStringFromFile(getContext(), SP_FILE_NAME, KEY_SSR_PAGE_DETECT_ZCACHE_LIST);
        return parseDetectList(strJsonArray);
    }

    public void setSsrPageDetectZCacheList(String preCacheList) {
        try {
            getEditor().putString(KEY_SSR_PAGE_DETECT_ZCACHE_LIST, preCacheList);
        } catch (Exception e) {
        }
    }

    public void setDeviceBrandList(String deviceBrandList) {
        try {
            getEditor().putString(KEY_DEVICE_BRAND_LIST, deviceBrandList);
        } catch (Exception e) {
        }
    }

    public String getDeviceBrandList() {
        // Returned raw, unlike the SSR lists; what an unset key yields is decided by
        // PreferenceHelper.
        return PreferenceHelper.getStringFromFile(getContext(), SP_FILE_NAME, KEY_DEVICE_BRAND_LIST);
    }

    public void setDeviceModelList(String deviceModelList) {
        try {
            getEditor().putString(KEY_DEVICE_MODEL_LIST, deviceModelList);
        } catch (Exception e) {
        }
    }

    public String getDeviceModelList() {
        return PreferenceHelper.getStringFromFile(getContext(), SP_FILE_NAME, KEY_DEVICE_MODEL_LIST);
    }

    /**
     * Created on first use and then reused, which is what lets separate setters collect changes
     * for one commit().
     */
    public final SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = PreferenceHelper.getEditorForFile(getContext(), SP_FILE_NAME);
        }
        return editor;
    }

    public final Context getContext() {
        // Looked up on every call rather than cached.
        return SourcingBase.getInstance().getApplicationContext();
    }

    /**
     * apply() queues the write rather than blocking. If no setter has run, editor is still null
     * and nothing happens. The editor is kept afterwards, so later setters add to it and need
     * another commit().
     */
    public void commit() {
        if (editor != null) {
            editor.apply();
        }
    }

    public CopyOnWriteArrayList<String> parseDetectList(String strJsonArray) {
        // Null or empty input is replaced by a fixed default array literal, so an unset key still
        // yields entries.
        if (TextUtils.isEmpty(strJsonArray)) {
            strJsonArray = "['m-shop.example','portal.example']";
        }

        try {
            CopyOnWriteArrayList<String> urls = new CopyOnWriteArrayList<String>();
            // org.json accepts the single-quoted literals used by the defaults; input that is not
            // a JSON array throws and ends in the null return below.
            JSONArray jsonArray = new JSONArray(strJsonArray);
            for (int i = 0; i < jsonArray.length(); i++) {
                String url = jsonArray.getString(i);
                // Empty entries are skipped, e.g. ['a','','b'] yields [a, b].
                if (!TextUtils.isEmpty(url)) {
                    urls.add(url);
                }
            }
            return urls;
        } catch (Exception e) {
        }

        // Null only when parsing fails, unlike the empty list an empty array gives, so callers
        // must handle null.
        return null;
    }

    public CopyOnWriteArrayList<String> parseWhiteList(String strJsonArray) {
        if (TextUtils.isEmpty(strJsonArray)) {
            // The fallback depends on which app the runtime context reports. The buyer app gets a
            // two-entry default, and any other app gets an empty array, which parses to an empty
            // list rather than null.
            if (SourcingBase.getInstance().getRuntimeContext().isBuyerApp()) {
                strJsonArray = "['shop.example','pre-shop.example']";
            } else if (SourcingBase.getInstance().getRuntimeContext().isAccioApp()) {
                strJsonArray = "[]";
            } else {
                strJsonArray = "[]";
            }
        }

        try {
            CopyOnWriteArrayList<String> urls = new CopyOnWriteArrayList<String>();
            JSONArray jsonArray = new JSONArray(strJsonArray);
            for (int i = 0; i < jsonArray.length(); i++) {
                String url = jsonArray.getString(i);
                // Same filtering as parseDetectList: empty strings are dropped, so [''] yields an
                // empty list.
                if (!TextUtils.isEmpty(url)) {
                    urls.add(url);
                }
            }
            return urls;
        } catch (Exception e) {
        }

        // Reached only when the string is not a parsable JSON array.
        return null;
    }

}
