/*
 * Initialises shared runtime state at startup. It keeps the application Context in a static field,
 * publishes an install id as a global tracking property, and starts device-field collection on a
 * background task. init returns once that task is queued. Code reading TcDeviceContext right after
 * init may therefore see fields that are not yet filled.
 */
package com.alibaba.intl.android.tc.flowin;

import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.content.Context;
import android.nirvana.core.async.TaskFactory;

import com.alibaba.intl.android.tc.cookie.AppInstallInfo;
import com.alibaba.intl.android.tc.debug.TcLog;

/**
 * TC 运行时容器：持有应用 Context，并在后台初始化设备相关字段。
 *
 * <p>线程：init 本身不阻塞，设备信息在后台线程采集。
 */
public class TcRuntime {

    /** 应用 Context。 */
    public static Context appContext;

    public static String utSessionId;

    /**
     * 准备 TC 运行所需的基础资源：缓存 appContext、注入 app_install_id、后台采集设备级字段。
     */
    public static void init(Context context) {
        TcLog.d("TcRuntime init start");
        // Stores the application Context rather than the argument itself, so the caller's
        // short-lived Context is not kept in the static field.
        appContext = context.getApplicationContext();

        // A failure to read or publish the install id is only reported as a monitor event; init
        // goes on to start device collection.
        try {

            // 获取 app install id
            String appInstallId = AppInstallInfo.getAppInstallId(context);
            // 作为全局参数注入埋点
            BusinessTrackInterface.getInstance().setGlobalProperty("app_install_id", appInstallId);

        } catch (Exception e) {
            MonitorTrackInterface.getInstance().sendCustomEvent("set_app_install_id_error", null);
        }

        // 后台初始化设备相关字段
        asyncInitLaunchContext(appContext);

        TcLog.d("TcRuntime init end");
    }


    /**
     * 异步初始化设备相关信息。
     */
    private static void asyncInitLaunchContext(Context context) {
        // TcDeviceContext.init runs inside the background job, so its cost stays off the calling
        // thread.
        TaskFactory.forJob(() -> {
            TcDeviceContext.init(context);
            return null;
        }).execute();
    }
}
