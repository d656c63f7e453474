/*
 * Sends loader outcomes to two monitoring services. Load and config-update results go to
 * AppMonitor alarms as success or failure under the SO_LOADER business type, with the action and
 * library name as keys. Standalone errors go to BizErrorReporter along with the status code,
 * message, current thread and an optional throwable.
 */
package com.taobao.soloader;

import android.app.Application;

import com.alibaba.ha.bizerrorreporter.BizErrorReporter;
import com.alibaba.ha.bizerrorreporter.module.AggregationType;
import com.alibaba.ha.bizerrorreporter.module.BizErrorModule;
import com.alibaba.mtl.appmonitor.AppMonitor;
import com.taobao.soloader.SoLoaderConstants.LoadStatus;

import unnamed.SoLoaderLog;

public class SoLoaderReporter {
    public static final String BUSINESS_TYPE = "SO_LOADER";
    public static final String ACTION_LOAD = "loadSo";
    public static final String ACTION_UPDATE = "updateConfig";

    public static void reportLoadFailed(String name, String errorCode, String errorMessage) {
        SoLoaderLog.noop(name + " failed " + errorMessage);
        // The error code arrives as a string, e.g. "-9" from STATUS_NOT_PREPARED.
        commitFail(ACTION_LOAD, name, errorCode, errorMessage);
    }

    public static void reportLoadSuccess(String name) {
        SoLoaderLog.noop(name + " success");
        commitSuccess(ACTION_LOAD, name);
    }

    /**
     * Skipped while the manager has no Application, i.e. before init. Errors are aggregated by
     * content, and the throwable is attached only when one is given.
     */
    public static void reportError(LoadStatus status, Throwable throwable) {
        Application app = SoLoaderManager.getInstance().getApplication();
        if (app == null) {
            return;
        }

        BizErrorModule module = new BizErrorModule();
        module.businessType = BUSINESS_TYPE;
        module.aggregationType = AggregationType.CONTENT;
        module.exceptionCode = String.valueOf(status.code);
        module.exceptionDetail = status.message;
        module.thread = Thread.currentThread();
        if (throwable != null) {
            module.throwable = throwable;
        }
        BizErrorReporter.getInstance().send(app, module);
    }

    /**
     * Uses the same alarm format as load failures, under the updateConfig action.
     */
    public static void reportUpdateFailed(String name, String errorCode, String errorMessage) {
        commitFail(ACTION_UPDATE, name, errorCode, errorMessage);
    }

    public static void reportUpdateSuccess(String name) {
        commitSuccess(ACTION_UPDATE, name);
    }

    public static void commitSuccess(String action, String key) {
        // 公共信息
        AppMonitor.Alarm.commitSuccess(BUSINESS_TYPE, action, key);
    }

    /**
     * 打点失败
     *
     * @param action   事件类型  loadSo 、updateConfig
     * @param key      对应action 的 key值
     * @param errCode  错误码
     * @param errorMsg 错误消息
     */
    public static void commitFail(String action, String key, String errCode, String errorMsg) {
        // 公共信息
        AppMonitor.Alarm.commitFail(BUSINESS_TYPE, action, key, errCode, errorMsg);
    }

    /**
     * Has an empty body, so calls to it have no effect.
     */
    public static void noop(String message) {
    }
}
