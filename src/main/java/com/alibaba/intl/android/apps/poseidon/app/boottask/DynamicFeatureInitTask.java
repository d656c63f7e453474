/*
 * In app bundle builds, reports whether each dynamic module is installed at two moments after
 * startup, and defers the UC module request until an activity has been shown for a while. run
 * posts two delayed jobs on a main-looper handler, at 5 seconds and 3 minutes, and each sends one
 * alarm report per module from the default executor queue. It also registers activity lifecycle
 * callbacks. Each activity created before the request starts schedules preLoadRunnable 5 seconds
 * later on its content view. The static mStarted flag lets only one such runnable start the module
 * request and unregister the callbacks.
 */
package com.alibaba.intl.android.apps.poseidon.app.boottask;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.dynamicfeature.DynamicFeatureManager;
import android.app.Activity;
import android.app.Application;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.task.annotation.StartupTask;
import android.nirvana.core.task.annotation.StartupTaskFlowEnum;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnetra.android.app.AccioApplication;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.loader.Task;

import java.util.HashMap;
import java.util.Map;

import unnamed.AlarmReporter;
import unnamed.DynamicUcSoManager;
import unnamed.ExecutorRegistry;
import unnamed.Logger5;

@StartupTask(
        name = "DynamicFeatureInitTask",
        taskFlow = StartupTaskFlowEnum.BUSINESS,
        processMode = 15,
        crashWhenException = false
)
public class DynamicFeatureInitTask extends Task {
    private final static String TAG = "DynamicFeatureInitTask";

    /**
     * Module names checked by isAllInstalled and reported by run's timed jobs. Each name added
     * here gets a report at each time point.
     */
    static final String[] DYNAMIC_MODULES = {"UcSoModule"};
    private static final String TIME_POINT_STARTUP = "startup";
    private static final String THREE_MINS_STARTUP = "three_mins_later";

    /**
     * 判断模块是否下载全.
     *
     * @return true 所有模块安装完毕.
     */
    public static boolean isAllInstalled() {
        return DynamicFeatureManager.getInstance().areModulesInstalled(DYNAMIC_MODULES);
    }

    private boolean isNewInstallStartup() {
        return AccioApplication.isNewUser();
    }

    /**
     * Created lazily on the first postDelayed and bound to the main looper, so the posted
     * Runnables run on the main thread and hand their work to the default queue.
     */
    private static Handler mHandler;

    private static void postDelayed(Runnable runnable, long delayMillis) {
        if (null == mHandler) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        mHandler.postDelayed(runnable, delayMillis);
    }

    private static WebView preloadWebView = null;
    private static String targetActivity = "";
    private static boolean mStarted = false;
    private static Application.ActivityLifecycleCallbacks mLifecycleListener = null;

    public static class preLoadRunnable implements Runnable {

        private preLoadRunnable() {
        }

        @Override
        public void run() {
            try {
                // mStarted is read and set here on the main thread, where content view posts run.
                // Runnables from other activities that fire later see true and do nothing.
                if (!mStarted) {
                    mStarted = true;
                    TaskFactory.forJob(() -> {
                        startDynamicFeatureTask();
                        if (null != mLifecycleListener) {
                            // After unregistering, activities created later no longer schedule
                            // runnables. The mLifecycleListener reference itself is left in place.
                            SourcingBase.getInstance().getApplicationContext().unregisterActivityLifecycleCallbacks(mLifecycleListener);
                        }
                        return null;
                    }).runOn(ExecutorRegistry.getDefaultQueue());
                }
            } catch (Throwable e) {
                e.toString();
            }
        }
    }

    private static boolean isUsePreloadWebView = false;

    private void preStartNotNeedChromeEngine() {
        /**
         * 注册lifecycle，在页面创建后延迟启动模块下载
         */
        mLifecycleListener = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                if (!mStarted) {
                    FrameLayout contentView = (FrameLayout) activity.findViewById(android.R.id.content);
                    if (null != contentView) {
                        contentView.postDelayed(new preLoadRunnable(), 5000);
                    }
                }
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityPreDestroyed(@NonNull Activity activity) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {

            }
        };

        SourcingBase.getInstance().getApplicationContext().registerActivityLifecycleCallbacks(mLifecycleListener);
    }

    @Override
    public void run() {
        DynamicFeatureManager mDynamicFeatureManager = DynamicFeatureManager.getInstance();
        // Non-bundle builds skip every step below, so no reports are sent and the lifecycle
        // callbacks are never registered.
        if (SourcingBase.getInstance().getRuntimeContext().isAAB()) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    TaskFactory.forJob(() -> {
                        // Checks each module 5000 ms after run with the startup time point. The
                        // second job repeats the same check at 3 * 60 * 1000 = 180000 ms with the
                        // three_mins_later time point.
                        for (String dynamicModule : DYNAMIC_MODULES) {
                            boolean isInstalled = mDynamicFeatureManager.isModuleInstalled(dynamicModule);
                            sendTrack(dynamicModule, isInstalled, TIME_POINT_STARTUP);
                        }

                        return null;
                    }).runOn(ExecutorRegistry.getDefaultQueue());
                }
            }, 5000);

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    TaskFactory.forJob(() -> {
                        for (String dynamicModule : DYNAMIC_MODULES) {
                            boolean isInstalled = mDynamicFeatureManager.isModuleInstalled(dynamicModule);
                            sendTrack(dynamicModule, isInstalled, THREE_MINS_STARTUP);
                        }

                        return null;
                    }).runOn(ExecutorRegistry.getDefaultQueue());
                }
            }, 3 * 60 * 1000);

            preStartNotNeedChromeEngine();
        }
    }


    /**
     * Sends moduleName and timePoint as main arguments, and isInstall, login state and new-user
     * state as extra arguments, each encoded as "1" or "0". Any Exception is logged here, so a
     * report failure does not reach the timed job that called it.
     */
    final void sendTrack(String moduleName, boolean isInstall, String timePoint) {
        try {
            Map<String, String> arg = new HashMap<>();
            Map<String, String> extargs = new HashMap<>();
            arg.put("moduleName", moduleName);
            arg.put("timePoint", timePoint);
            extargs.put("isInstall", isInstall ? "1" : "0");
            extargs.put("isLogin", MemberInterface.getInstance().isLoggedIn() ? "1" : "0");
            extargs.put("isNewStartup", isNewInstallStartup() ? "1" : "0");
            AlarmReporter.report("DynamicFeatureManager", "DynamicFeatureModule", arg, extargs);

        } catch (Exception e) {
            Logger5.error(TAG, e.toString());
        }
    }

    //后台静默下载Android UC引擎
    private static void startDynamicFeatureTask() {

        // Called only from preLoadRunnable's job, which runs on the default executor queue.
        DynamicUcSoManager.requestModule();
        DynamicFeatureManager.getInstance().setBlockInstalling(false);
    }

}
