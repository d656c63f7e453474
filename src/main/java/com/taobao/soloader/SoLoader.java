/*
 * Loads native libraries for callers and reports each outcome to a LoadSoCallBack. It first tries
 * a per-library task held by SoLoaderManager. When that path is off, missing or fails, it falls
 * back to System.loadLibrary. init must run once with a non-null Application, because the manager
 * only fills its allowed names and task map later, on its own executor. findSoPath resolves a path
 * in a fixed order: the configured task's tag, then the class loader's library path, then a lib
 * folder beside the cache dir. Config updates go to the manager unchanged.
 */
package com.taobao.soloader;

import static com.taobao.soloader.SoLoaderConstants.STATUS_CONFIG_MISSING;
import static com.taobao.soloader.SoLoaderConstants.STATUS_ERROR;
import static com.taobao.soloader.SoLoaderConstants.STATUS_NOT_PREPARED;
import static com.taobao.soloader.SoLoaderConstants.STATUS_OFF;
import static com.taobao.soloader.SoLoaderConstants.STATUS_SUCCESS;

import android.app.Application;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.taobao.soloader.SoLoaderConstants.LoadStatus;

import dalvik.system.PathClassLoader;

import java.io.File;

import unnamed.SoLoaderLog;

/**
 * loadLibrary 代理类
 */
public class SoLoader {
    public static final String TAG = "SoLoader";
    /**
     * Set once init accepts a non-null Application. A null argument leaves it false, so a later
     * call can still initialise.
     */
    public static volatile boolean sHasInit;

    /**
     * 包一层，检测到失败向外暴露
     *
     * @param cb     回调
     * @param status 错误码
     */
    public static void notifyFailed(LoadSoCallBack cb, LoadStatus status) {
        final String message = status.message;
        if (cb != null) {
            cb.onFailed(status);
        }
    }

    public static void notifySucceed(LoadSoCallBack cb) {
        if (cb != null) {
            cb.onSucceed();
        }
    }

    /**
     * find so file
     *
     * @param libName soLibraryName
     */
    public static String findSoPath(String libName) {
        SoLoaderManager sm = SoLoaderManager.getInstance();
        if (sm.isSwitchOn() && sm.isAllowed(libName)) {
            LoadTask task = sm.getConfig(libName);

            if (task != null) {
                return task.getTag();
            }
        }
        String _path = null;
        try {
            ClassLoader headJar = SoLoader.class.getClassLoader();
            if (headJar instanceof PathClassLoader) {
                _path = ((PathClassLoader) headJar).findLibrary(libName);
                File libSo = new File(_path);
                if (libSo.exists()) {
                    return _path;
                }
            }
            String soName = SoPatchUtils.toLibFileName(libName);
            String soDir = SoLoaderManager.getInstance().getCacheDir();

            if (!TextUtils.isEmpty(soDir) && soDir.contains("/cache")) {
                // String.replace rewrites every "/cache" occurrence in the path, not only the last
                // segment.
                soDir = soDir.replace("/cache", "/lib");
                File soDirFile = new File(soDir, soName);
                if (soDirFile.exists()) {
                    return soDirFile.getAbsolutePath();
                }
            }
        } catch (Throwable t) {
            SoLoaderLog.errorWithException(t);
        }

        return _path;
    }

    public static void init(final Application app) {
        if (sHasInit) {
            return;
        }

        if (app == null) {
            SoLoaderLog.error("soLoader init failed cause app is null");
            return;
        }
        sHasInit = true;

        // The manager's own init only queues its work, so this returns before names and tasks are
        // loaded.
        SoPatchUtils.runTimed(new Runnable() {
            @Override
            public void run() {
                SoLoaderManager.getInstance().init(app);
            }
        }, "soLoader init");
    }

    /**
     * 加载so
     */
    public static void loadAbsoluteSo(String path, LoadSoCallBack cb) {
        try {
            System.load(path);
        } catch (Throwable t) {
            // Working on a copy keeps the shared STATUS_ERROR constant's message unchanged when it
            // is overwritten with the stack trace.
            LoadStatus status = STATUS_ERROR.copy();
            status.message = SoPatchUtils.stackTraceToString(t);
            notifyFailed(cb, status);
            SoLoaderLog.error(status.message);
            return;
        }
        notifySucceed(cb);
    }

    /**
     * 加载so
     *
     * @param libName so的name
     * @param cb      加载完so后的callback
     */
    public static void loadSo(String libName, LoadSoCallBack cb) {
        // Same as loadSoChecked with the System.loadLibrary fallback enabled.
        loadSoChecked(libName, true, cb);
    }

    /**
     * 加载so
     *
     * @param libName   so的name
     * @param checkSync 失败时是否回退到 System.loadLibrary
     * @param cb        加载完so后的callback
     */
    public static void loadSoChecked(String libName, boolean checkSync, LoadSoCallBack cb) {
        // 初始化结果
        LoadStatus status = STATUS_ERROR.copy();
        try {
            // With the switch off, the task map is never consulted and the status becomes
            // STATUS_OFF. checkSync can still load the library through the system loader.
            if (SoLoaderManager.getInstance().isSwitchOn()) {
                LoadTask config = SoLoaderManager.getInstance().getConfig(libName);
                if (config != null) {
                    status = config.execute();
                    // Success is recognised only by identity with the shared STATUS_SUCCESS
                    // instance. execute must return that object itself, not a copy, for this
                    // branch to run.
                    if (status == STATUS_SUCCESS) {
                        notifySucceed(cb);
                        SoLoaderReporter.reportLoadSuccess(libName);
                        return;
                    } else {
                        SoLoaderReporter.reportLoadFailed(libName, String.valueOf(status.code), status.message);
                    }
                } else {
                    // An allowed name without a handed-out task is reported as NOT_PREPARED. A
                    // name outside allowedNames gets CONFIG_MISSING and no report.
                    if (SoLoaderManager.getInstance().isAllowed(libName)) {
                        status = STATUS_NOT_PREPARED.copy();
                        SoLoaderReporter.reportLoadFailed(libName, String.valueOf(status.code), status.message);
                    } else {
                        status = STATUS_CONFIG_MISSING.copy();
                    }
                    // Prefixes the library name, e.g. "foo so config is not existed".
                    status.message = libName + " " + status.message;
                }
            } else {
                status = STATUS_OFF.copy();
                SoLoaderLog.error(status.message);
            }
        } catch (Throwable t) {
            // Any exception replaces the message with its stack trace and keeps the code of
            // whichever status was set last.
            status.message = SoPatchUtils.stackTraceToString(t);
            SoLoaderLog.error(status.message);
        }
        // The fallback runs on every non-success path. A fallback success notifies the callback
        // but sends no monitor report.
        if (checkSync) {
            try {
                System.loadLibrary(libName);
                notifySucceed(cb);
                return;
            } catch (Throwable t) {
                // Appends the fallback's stack trace to the earlier message, so onFailed sees both
                // causes in one string.
                status.message = status.message + SoPatchUtils.stackTraceToString(t);
                SoLoaderLog.error(status.message);
            }
        }

        notifyFailed(cb, status);
    }

    /**
     * 使用外部配置更新SoLoader
     */
    public static void updateConfigFromJson(JSONObject object) {
        SoLoaderManager.getInstance().updateConfigFromJson(object);
    }

    public static void updateConfigFromString(String newDataStr) {
        SoLoaderManager.getInstance().updateConfigFromString(newDataStr);
    }

    /**
     * 加载so回调
     */
    public interface LoadSoCallBack {
        /**
         * 加载lib成功的回调
         */
        void onSucceed();

        /**
         * 加载lib失败的回调
         *
         * @param status 返回的失败信息
         */
        void onFailed(LoadStatus status);
    }
}
