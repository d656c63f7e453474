/*
 * Requests an on-demand feature module that carries the native library kernelu4_7z_uc, then finds
 * that library and starts the web view core with it on a background queue. requestModule guards
 * against overlapping downloads with the volatile requesting flag. The flag is set before the
 * request and cleared when the listener reports failure or certain statuses. Status 5 leads to
 * initUcCore, which runs initWebView: it prepares web view data with a package context, then, if
 * the config allows, looks up the library path and initializes the core. registerCallback hands
 * the module name and a UcSoModuleCallback to the feature manager.
 */
package unnamed;

import android.alibaba.support.dynamicfeature.DynamicFeatureListener;
import android.alibaba.support.dynamicfeature.DynamicFeatureManager;
import android.alibaba.support.dynamicfeature.DynamicFeatureRequest;
import android.alibaba.support.hybird.prebuildconnection.HybridPreBuildConnection;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.nirvana.core.async.TaskFactory;
import android.taobao.windvane.extra.uc.WVUCWebView;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;

import dalvik.system.PathClassLoader;

import java.io.File;

/**
 * UC动态化
 */

public class DynamicUcSoManager {
    public static final String MODULE_NAME = "UcSoModule";

    public static final String TAG = "DynamicUcSoManager";

    public static final String LIBRARY_NAME = "kernelu4_7z_uc";
    /**
     * Writes the shared flag and returns the same value it wrote.
     */
    public static boolean setRequesting(boolean requesting) {
        DynamicUcSoManager.requesting = requesting;
        return requesting;
    }

    public static volatile boolean requesting = false;

    public static void initUcCore() {
        initWebView();
    }

    /**
     * Sends a request only when none is in flight, the runtime app type is not 1, isAAB is true
     * and the module is not yet installed; otherwise it does nothing.
     */
    public static void requestModule() {
        // 同时只允许一次下载请求
        if (!requesting && SourcingBase.getInstance().getRuntimeContext().getAppType() != 1 && SourcingBase.getInstance().getRuntimeContext().isAAB() && !DynamicUcSoManager.isModuleInstalled()) {
            // The request is asynchronous, skips user confirmation and does not auto-initialize,
            // so core start-up happens only through the status-5 branch below.
            DynamicFeatureRequest dynamicFeatureRequest = DynamicFeatureRequest.newBuilder()
                    .addRequestModuleName(MODULE_NAME)
                    .setRequestMode(DynamicFeatureRequest.DynamicRequestMode.ASYNC_REQUEST)
                    .ignoreUserConfirmation(true)
                    .autoInitWhenSuccess(false)
                    .setListener(new DynamicFeatureListener() {
                        // Success does nothing here; the flag is cleared and the core started only
                        // from onStateUpdate.
                        @Override
                        public void onSuccess(DynamicFeatureRequest request, SplitInstallSessionState moduleState) {

                        }

                        @Override
                        public void onFailure(Exception e) {
                            // 完成了所有请求，设置 requesting为false
                            setRequesting(false);
                        }

                        @Override
                        public void onStateUpdate(DynamicFeatureRequest request, SplitInstallSessionState moduleState) {
                            moduleState.toString();
                            // Status 5 clears the flag and starts the core, and 6 and 7 only clear
                            // it. Any other status leaves requesting true, so later calls keep
                            // returning early.
                            switch (moduleState.status()) {
                                case 5:
                                    // 完成了所有请求，设置 requesting为false，然后初始化UC内核
                                    setRequesting(false);

                                    initUcCore();
                                    break;
                                case 6:
                                case 7:
                                    // 完成了所有请求，设置 requesting为false
                                    setRequesting(false);
                                    break;
                            }
                        }
                    })
                    .build();

            // 标记请求中
            setRequesting(true);

            // The flag is set before requestFeature, so a callback that fires during the call
            // clears it rather than being overwritten afterward.
            DynamicFeatureManager.getInstance().requestFeature(dynamicFeatureRequest);
        }
    }

    public static void registerCallback() {
        DynamicFeatureManager.getInstance().registerModule(MODULE_NAME, new UcSoModuleCallback());
    }

    /**
     * Asks the application's class loader to resolve the library by name, which searches its
     * native library paths for libkernelu4_7z_uc.so. Returns an empty string when the loader is
     * not a PathClassLoader or nothing is found.
     */
    public static String findUcSoPath() {
        ClassLoader classLoader = SourcingBase.getInstance().getApplicationContext().getClassLoader();
        if (classLoader instanceof PathClassLoader) {
            PathClassLoader pathClassLoader = (PathClassLoader) classLoader;
            String ucSoPath = pathClassLoader.findLibrary(LIBRARY_NAME);
            if (!TextUtils.isEmpty(ucSoPath)) {
                return ucSoPath;
            }
        }

        return "";
    }

    /**
     * Builds the expected path under nativeLibraryDir without checking that the file exists,
     * unlike findUcSoPath, which returns empty when the library is absent.
     */
    public static String getUcSoFilePath() {
        Context context = SourcingBase.getInstance().getApplicationContext();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        File ucSo = new File(applicationInfo.nativeLibraryDir, "lib" + LIBRARY_NAME + ".so");
        return ucSo.getAbsolutePath();
    }

    public static void initWebView() {
        Context context = SourcingBase.getInstance().getApplicationContext();
        Context mview = null;
        try {
            // A context for the app's own package, created with no flags, is passed to
            // WebViewDataSetup; any exception is only logged and start-up continues.
            mview = context.createPackageContext(context.getPackageName(), 0);
            if (mview != null) {
                WebViewDataSetup.setup(mview);
            }
        } catch (Exception e) {
            Logger5.error(TAG, e.toString());
        }

        if (UcWebViewConfig.getInstance().isLoadUcCore()) {
            // The lookup and core start run as a job on the default queue, so this call returns
            // before initialization finishes. An empty path only logs and leaves the core
            // uninitialized.
            TaskFactory.forJob(() -> {
                String ucSoPath = findUcSoPath();
                if (!TextUtils.isEmpty(ucSoPath)) {
                    // The path is stored in AppEnvironment before any core start-up step runs.
                    AppEnvironment.getInstance().setUcSoPath(ucSoPath);
                    Logger5.info(TAG, "dynamic uc so path is:"+ucSoPath);

                    Logger5.info(TAG, "init dynamic uc so");
                    //强指定使用UC内核
                    WVUCWebView.setUseSystemWebView(false);
                    // Order matters here: setUseSystemWebView(false) runs before initUCCore, and
                    // schedulePreBuildAfterUcCoreInit is called only after initUCCore returns on
                    // this job's thread.
                    WVUCWebView.initUCCore(SourcingBase.getInstance().getApplicationContext());
                    //使用UC的Prebuild
                    HybridPreBuildConnection.schedulePreBuildAfterUcCoreInit();
                } else {
                    Logger5.info(TAG, "dynamic uc so path is empty");
                }
                return null;
            }).runOn(ExecutorRegistry.getDefaultQueue());
        }
    }

    /**
     * Asks the feature manager by module name; requestModule skips the request when this returns
     * true.
     */
    public static boolean isModuleInstalled() {
        return DynamicFeatureManager.getInstance().isModuleInstalled(MODULE_NAME);
    }
}
