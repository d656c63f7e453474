/*
 * Startup task that acts only on AAB builds running API level R through 36 whose dynamic features
 * are not all installed. It reflectively gets the WebView provider and calls
 * WebViewDelegate.addWebViewAssetPath with the application. All failures are caught in
 * handleShareLibraries, and the annotation sets crashWhenException to false.
 */
package com.alibaba.intl.android.apps.poseidon.app.boottask;

import android.app.Application;
import android.content.Context;
import android.nirvana.core.task.annotation.StartupTask;
import android.nirvana.core.task.annotation.StartupTaskFlowEnum;
import android.os.Build;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.loader.Task;

import java.lang.reflect.Method;

import unnamed.InstanceAllocator;
import unnamed.Logger5;

@StartupTask(name = "initShareLibraries", crashWhenException = false, priority = 1,
    processMode = 15,
    taskFlow = StartupTaskFlowEnum.BASE)
public class InitShareLibrariesTask extends Task {

  /**
   * Returns false when the provider cannot be obtained. Exceptions raised after that point, while
   * looking up WebViewDelegate, allocating it or invoking the method, propagate to
   * handleShareLibraries.
   */
  private static boolean fixWebComponentsResError(Application app) throws Exception {
    Class<?> clz = null;
    Logger5.info(TAG, "create webViewChromiumFactoryProviderInstance");
    Object webViewChromiumFactoryProviderInstance = null;
    try {
      clz = Class.forName("android.webkit.WebViewFactory");
      final Method getProviderMethod = clz.getDeclaredMethod("getProvider");
      getProviderMethod.setAccessible(true);
      // Invoking with a null receiver treats getProvider as static. Any failure leaves the
      // instance null, which makes the method return false.
      webViewChromiumFactoryProviderInstance = getProviderMethod.invoke(null);
    } catch (Throwable t) {
      Logger5.info(TAG, t.toString());
      webViewChromiumFactoryProviderInstance = null;
    }
    if (webViewChromiumFactoryProviderInstance == null) {
      return false;
    }
    Logger5.debug(TAG, "create new mWebViewDelegate Instance for addWebViewAssetPath");
    final Class<?> webViewDeleteClz = Class.forName(
        "android.webkit.WebViewDelegate");
    // The delegate is created through InstanceAllocator instead of a constructor call.
    final Object webViewDelete = InstanceAllocator.getInstance().newInstance(webViewDeleteClz);

    Logger5.debug(TAG, "call addWebViewAssetPath");
    final Method addWebViewAssetPathMethod = webViewDeleteClz
        .getMethod("addWebViewAssetPath", Context.class);
    addWebViewAssetPathMethod.invoke(webViewDelete, app);

    return true;
  }

  private static final String TAG = "InitShareLibrariesTask";

  private void handleShareLibraries() {
    try {
      if (!SourcingBase.getInstance().getRuntimeContext().isAAB()) {
        return;
      }
      int sdkVersion = Build.VERSION.SDK_INT;
      // For example, API 29 is below R (30) and returns, 36 passes, and 37 returns.
      if (sdkVersion > 36 /* BAKLAVA, absent from the SDK 35 jar */ || sdkVersion < Build.VERSION_CODES.R) {
        return;
      }
      // Checked only after the AAB and API level tests have passed.
      if (DynamicFeatureInitTask.isAllInstalled()) {
        Logger5.info(TAG, "no need fixWebComponentsResError");
        return;
      }
      Logger5.info(TAG, "fixWebComponentsResError start");
      boolean fixResult = fixWebComponentsResError(
          SourcingBase.getInstance().getApplicationContext());
      if (fixResult) {
        Logger5.info(TAG, "fixWebComponentsResError success");
      } else {
        Logger5.info(TAG, "fixWebComponentsResError failed");
      }
    } catch (Throwable ignored) {
      //ignore
    }
  }

  @Override
  public void run() {
    handleShareLibraries();
  }
}
