/*
 * Holds the loader's process-wide state: the Application and the active configuration. That
 * configuration is a local AppConfig or, when enabled, a file-based FileConfig. Alongside it are
 * the map from library name to LoadTask and the name lists that decide which libraries are
 * allowed, awaited or already handed out. init and config updates run on one single-thread
 * executor, so loading names, reading the switch and replacing tasks happen in submission order,
 * off the caller's thread. Callers such as SoLoader read isSwitchOn, isAllowed and getConfig
 * concurrently with that work, hence the concurrent collections. The directory helpers build and
 * cache paths under the app cache dir.
 */
package com.taobao.soloader;

import static com.taobao.soloader.SoLoaderConstants.FALSE_STR;
import static com.taobao.soloader.SoLoaderConstants.IGNORE_LOCAL_CONFIG_KEY;
import static com.taobao.soloader.SoLoaderConstants.SO_DIR_NAME;
import static com.taobao.soloader.SoLoaderConstants.STATUS_UPDATE_EMPTY;
import static com.taobao.soloader.SoLoaderConstants.STATUS_UPDATE_INVALID;
import static com.taobao.soloader.SoLoaderConstants.SWITCH_KEY;
import static com.taobao.soloader.SoLoaderConstants.TEST_SWITCH_FILE;
import static com.taobao.soloader.SoLoaderConstants.TMP_SO_DIR;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AppConfig;
import unnamed.BaseConfig;
import unnamed.FileConfig;
import unnamed.SoLoaderLog;

public class SoLoaderManager {
    /**
     * Created lazily by getInstance under the class lock.
     */
    public static SoLoaderManager sSoLoaderManager;
    public FileConfig remoteConfig;
    public AppConfig localConfig;

    // application context
    public Application application;

    public String cacheDir = null;
    public static Boolean debuggable;
    public String appVersion = null;
    public String soDir = null;
    public String zipDir = null;

    /**
     * Keyed by library name and replaced wholesale by replaceConfigs.
     */
    public final ConcurrentHashMap<String, LoadTask> configMap = new ConcurrentHashMap<>();
    /**
     * Names that getConfig and findSoPath accept. They come from the chosen config's names at init
     * and from the task keys on each replacement.
     */
    public final List<String> allowedNames = new CopyOnWriteArrayList<>();
    /**
     * Names requested through getConfig before a task existed for them. Entries may repeat.
     */
    public final List<String> pendingNames = new CopyOnWriteArrayList<>();
    /**
     * Names of tasks that getConfig no longer hands out.
     */
    public final List<String> readyNames = new CopyOnWriteArrayList<>();

    /**
     * One worker thread, so queued init and update jobs never overlap.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static SoLoaderManager getInstance() {
        if (sSoLoaderManager == null) {
            synchronized (SoLoaderManager.class) {
                if (sSoLoaderManager == null) {
                    sSoLoaderManager = new SoLoaderManager();
                }
            }
        }
        return sSoLoaderManager;
    }

    public boolean useLocalConfig() {
        // The local config wins until a remote config exists and reports itself enabled.
        return remoteConfig == null || !remoteConfig.isEnabled();
    }

    public boolean isSwitchOn() {
        BaseConfig config = useLocalConfig() ? localConfig : remoteConfig;
        if (config == null) {
            return false;
        }

        BaseConfig.Item swt = config.items.get(
                SWITCH_KEY);
        // Falls back to the item's default, or to "false" when no item is declared, and writes the
        // result back so later reads see the same value. Boolean.parseBoolean treats anything but
        // "true" (any case) as off.
        String switchStr = config.getValue(SWITCH_KEY, swt != null ? swt.defaultValue : FALSE_STR);
        config.putValue(SWITCH_KEY, switchStr);
        return Boolean.parseBoolean(switchStr);
    }

    public void execute(Runnable command) {
        if (command != null) {
            executor.execute(command);
        }
    }

    public Application getApplication() {
        return application;
    }

    public String getAppVersion() {
        // Cached after the first successful lookup. A failed lookup returns "1" without caching,
        // so the next call tries again.
        if (TextUtils.isEmpty(appVersion) && application != null) {
            try {
                PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                appVersion = packageInfo.versionName;
            } catch (Exception e) {
                return "1";
            }
        }
        return appVersion;
    }

    public String getCacheDir() {
        try {
            // Cached after the first non-null result. Returns null before init, and "" if the
            // platform call throws.
            if (TextUtils.isEmpty(cacheDir) && application != null) {
                File cacheFile = application.getCacheDir();
                if (null != cacheFile) {
                    cacheDir = cacheFile.getAbsolutePath();
                }
            }
            return cacheDir;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * 获取so 储存目录
     */
    public String getSoDir() {
        try {
            String cacheDir = getCacheDir();
            if (TextUtils.isEmpty(cacheDir)) {
                return null;
            }
            if (TextUtils.isEmpty(soDir) && !TextUtils.isEmpty(cacheDir)) {
                File file = new File(cacheDir,
                        SO_DIR_NAME + File.separator + getAppVersion() + File.separator + SoPatchUtils.getCpuAbi());
                if (!SoPatchUtils.ensureDirExists(file)) {
                    return null;
                }
                soDir = file.getAbsolutePath();
            }
            return soDir;
        } catch (Throwable t) {
            return null;
        }
    }

    public AppConfig getLocalConfig() {
        return localConfig;
    }

    /**
     * Hands out a task only until its name is marked ready. A name with no task yet is added to
     * pendingNames. On a later call for a name that has a task, every pending name whose task now
     * exists moves to readyNames. From then on, that task is withheld. E.g. loadSo("a") before
     * tasks load records "a" as pending. The first getConfig("a") after "a" gets a task marks it
     * ready and returns null, so the caller falls back to System.loadLibrary. A name never
     * requested early still gets its task.
     */
    public LoadTask getConfig(String libName) {
        if (application == null) {
            SoLoaderLog.error("mApp is null cause not initialized");
            return null;
        }
        if (!isAllowed(libName)) {
            return null;
        }
        LoadTask lt = configMap.get(libName);
        if (lt == null) {
            pendingNames.add(libName);
            return null;
        } else {
            // Ready state is checked by the task's own name, not by the lookup key.
            if (readyNames.contains(lt.getName())) {
                return null;
            }
            for (String name : pendingNames) {
                LoadTask ltt = configMap.get(name);
                if (ltt != null) {
                    readyNames.add(ltt.getName());
                }
            }
            if (readyNames.contains(lt.getName())) {
                return null;
            }
            return lt;
        }
    }

    /**
     * Not cached: each call builds <cache>/dir_soLoader/<key>/<version> and makes sure it exists.
     */
    public String getSoDirFor(String key, String version) {
        try {
            if (application == null) {
                return null;
            }
            String cacheDir = getCacheDir();
            if (TextUtils.isEmpty(cacheDir)) {
                return null;
            }
            File file = new File(cacheDir,
                    SO_DIR_NAME + File.separator + key + File.separator + version);

            if (!SoPatchUtils.ensureDirExists(file)) {
                return null;
            }
            return file.getAbsolutePath();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * /data/local/tmp/dir_soLoader/${abi}
     */
    public String getGlobalTmpDir() {
        // Not cached, and outside the app's cache dir. Returns null when the directory cannot be
        // created.
        File file = new File(TMP_SO_DIR,
                SoPatchUtils.getCpuAbi());

        if (!SoPatchUtils.ensureDirExists(file)) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * 获取so zip 储存目录
     */
    public String getZipDir() {
        String cacheDir = getCacheDir();
        // Cached after the first success. Returns null without a cache dir or when the directory
        // cannot be made.
        if (TextUtils.isEmpty(zipDir) && !TextUtils.isEmpty(cacheDir)) {
            File file = new File(cacheDir, SO_DIR_NAME + "/zip");
            if (!SoPatchUtils.ensureDirExists(file)) {
                return null;
            }
            zipDir = file.getAbsolutePath();
        }
        return zipDir;
    }

    public boolean isAllowed(String libName) {
        return allowedNames.contains(libName);
    }

    /**
     * init soloader mgr，用于获取到 app的context and init service
     */
    public void init(Application app) {
        // Only the Application is stored at once. Names and tasks load later on the executor, so
        // isAllowed and getConfig see empty state until that job runs. If the switch is off, the
        // job stops before loadConfigs and configMap stays empty, so getConfig gives null for
        // every name.
        application = app;
        SoLoaderLog.debug("soloader init");

        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadLocalNames();
                if (!isSwitchOn()) {
                    return;
                }
                loadConfigs();
                SoLoaderLog.noop("init config ready :" + configMap.size());
            }
        });
    }

    /**
     * Rebuilds localConfig on each call. If that config sets ignore_local_config to "true", it
     * returns before remoteConfig is created and leaves allowedNames as they were. Otherwise it
     * reads the test switch file as remoteConfig and adds the active config's names without
     * clearing earlier ones, so a reinit can repeat entries.
     */
    public final void loadLocalNames() {
        // 加载本地配置
        localConfig = new AppConfig(application);
        if ("true".equals(localConfig.getValue(IGNORE_LOCAL_CONFIG_KEY, "false"))) {
            return;
        }
        remoteConfig = new FileConfig(new File(TEST_SWITCH_FILE));
        BaseConfig config = useLocalConfig() ? localConfig : remoteConfig;
        List<String> configNames = config.getNames();
        if (configNames == null || configNames.isEmpty()) {
            return;
        }
        allowedNames.addAll(configNames);
    }

    public boolean isDebuggable() {
        if (application == null) {
            return false;
        }
        if (debuggable == null) {
            try {
                // Cached in a static field, so the first answer is reused by every later call.
                debuggable = (0 != (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            } catch (Exception e) {
                debuggable = false;
            }
        }
        return debuggable;
    }

    public final void loadConfigs() {
        // Takes tasks from whichever config is active, the same choice isSwitchOn makes.
        Map<String, LoadTask> configs = (useLocalConfig() ? localConfig : remoteConfig).getConfigs();

        replaceConfigs(configs);
    }

    /**
     * Parsing runs on the executor using localConfig's parser, even while remoteConfig is active.
     * localConfig is set by the init job queued earlier, so this must follow init.
     */
    public void updateConfigFromJson(final JSONObject newData) {
        if (application == null) {
            SoLoaderLog.error("mApp is null cause not initialized");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, LoadTask> newTasks;
                newTasks = localConfig.parseConfigs(newData);
                replaceConfigs(newTasks);
            }
        });
    }

    public void updateConfigFromString(String newDataStr) {
        if (application == null) {
            SoLoaderLog.error("mApp is null cause not initialized");
            return;
        }
        // Empty input and unparsable JSON are both reported, and both leave the current tasks in
        // place.
        if (TextUtils.isEmpty(newDataStr)) {
            SoLoaderReporter.reportError(STATUS_UPDATE_EMPTY, null);
            return;
        }
        JSONObject newData;
        try {
            newData = JSON.parseObject(newDataStr);
            // Only queues the update, so errors during the later parse and replacement are not
            // caught here.
            updateConfigFromJson(newData);
        } catch (Throwable t) {
            SoLoaderLog.errorWithException(t);
            SoLoaderReporter.reportError(STATUS_UPDATE_INVALID, t);
        }
    }

    /**
     * Queues a fresh init with the stored Application. Does nothing before the first init.
     */
    public void reinit() {
        if (application == null) {
            return;
        }

        init(application);
    }

    public final void replaceConfigs(Map<String, LoadTask> newTasks) {
        // Null means no change. An empty map clears every task and allowed name, so isAllowed
        // returns false for every library afterwards.
        if (newTasks == null) {
            return;
        }

        configMap.clear();
        allowedNames.clear();
        if (newTasks.isEmpty()) {
            return;
        }
        // Each key becomes both a task entry and an allowed name, so the two match right after a
        // replacement.
        for (Map.Entry<String, LoadTask> next : newTasks.entrySet()) {
            configMap.put(next.getKey(), next.getValue());
            allowedNames.add(next.getKey());
        }

    }

    public String appendVersion(String key) {
        String appVersion = getAppVersion();
        // E.g. key "libfoo" with version "1.2.3" gives "libfoo-1.2.3". An empty version falls back
        // to the current time in milliseconds.
        return key + "-" + (TextUtils.isEmpty(appVersion) ?
                String.valueOf(System.currentTimeMillis()) : appVersion);
    }
}
