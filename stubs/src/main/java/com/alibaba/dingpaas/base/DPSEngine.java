// Stand-in for the IM PaaS SDK's (DingTalk DPS) engine: one per process, created, configured
// (settings), started, then makes one manager per signed-in user; registered modules get an
// instance per manager. Nothing is native and nothing leaves the process.
package com.alibaba.dingpaas.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DPSEngine {
    private static DPSEngine sEngine;
    private static DPSLogHandler sLogHandler;
    private static DPSLogLevel sLogLevel = DPSLogLevel.DPS_LOG_LEVEL_INFO;

    private final DPSSettingService settingService = new DPSSettingService();
    private final Map<DPSUserId, DPSManager> managers = new HashMap<>();
    private final List<DPSModuleInfo> modules = new ArrayList<>();
    private DPSEngineListener listener;
    private boolean started;
    private boolean background;

    private DPSEngine() {
    }

    public static synchronized void createDPSEngine() {
        if (sEngine == null) {
            sEngine = new DPSEngine();
        }
    }

    public static synchronized DPSEngine getDPSEngine() {
        return sEngine;
    }

    public static synchronized void releaseDPSEngine() {
        sEngine = null;
    }

    public static void setLogHandler(DPSLogLevel level, DPSLogHandler handler) {
        sLogLevel = level;
        sLogHandler = handler;
    }

    static void log(DPSLogLevel level, String line) {
        DPSLogHandler handler = sLogHandler;
        if (handler != null && level.ordinal() >= sLogLevel.ordinal()) {
            handler.onLog(level, line);
        }
    }

    public DPSSettingService getSettingService() {
        return settingService;
    }

    public void setListener(DPSEngineListener listener) {
        this.listener = listener;
    }

    public synchronized void registerModule(DPSModuleInfo module) {
        if (module != null && !modules.contains(module)) {
            modules.add(module);
        }
    }

    /** Fails when no data path was set, as the engine keeps its stores there. */
    public void start(DPSEngineStartListener startListener) {
        if (settingService.getDataPath() == null) {
            if (startListener != null) {
                startListener.onFailure(new DPSError(DPSErrClientCode.ENGINE_NOT_STARTED.getValue(), "data path not set"));
            }
            return;
        }
        synchronized (this) {
            started = true;
        }
        log(DPSLogLevel.DPS_LOG_LEVEL_INFO, "engine started");
        if (startListener != null) {
            startListener.onSuccess();
        }
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public void onAppDidEnterBackground() {
        background = true;
    }

    public void onAppWillEnterForeground() {
        background = false;
    }

    public boolean isBackground() {
        return background;
    }

    public void createDPSManager(DPSUserId userId, HashMap<String, String> params, DPSManagerCreateListener createListener) {
        DPSManager manager;
        List<DPSModuleInfo> moduleList;
        synchronized (this) {
            if (!started) {
                if (createListener != null) {
                    createListener.onFailure(new DPSError(DPSErrClientCode.ENGINE_NOT_STARTED.getValue(), "engine not started"));
                }
                return;
            }
            manager = managers.get(userId);
            if (manager == null) {
                manager = new DPSManager(userId, settingService);
                managers.put(userId, manager);
            }
            moduleList = new ArrayList<>(modules);
        }
        for (DPSModuleInfo module : moduleList) {
            module.factory.onManagerCreated(manager);
        }
        if (createListener != null) {
            createListener.onSuccess(manager);
        }
    }

    public synchronized DPSManager getDPSManager(DPSUserId userId) {
        return managers.get(userId);
    }

    public void releaseDPSManager(DPSUserId userId, DPSReleaseManagerListener releaseListener) {
        List<DPSModuleInfo> moduleList;
        synchronized (this) {
            managers.remove(userId);
            moduleList = new ArrayList<>(modules);
        }
        for (DPSModuleInfo module : moduleList) {
            module.factory.onManagerReleased(userId);
        }
        if (releaseListener != null) {
            releaseListener.onSuccess();
        }
    }

    /** Reports a local store failure of a user to the engine listener. */
    void reportDBError(DPSUserId userId, DPSError error) {
        DPSEngineListener l = listener;
        if (l != null) {
            l.onDBError(userId, error);
        }
    }
}
