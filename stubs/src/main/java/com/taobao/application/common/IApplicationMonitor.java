// Stand-in for the APM SDK's application monitor, the object ApmFacade forwards to once it is set.
package com.taobao.application.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public interface IApplicationMonitor {
    void addActivityLifecycle(Apm.OnActivityLifecycleCallbacks callbacks, boolean isGlobalFilter);

    void removeActivityLifecycle(Apm.OnActivityLifecycleCallbacks callbacks);

    void addPageListener(Apm.OnPageListener listener);

    void removePageListener(Apm.OnPageListener listener);

    void addAppLaunchListener(Apm.OnAppLaunchListener listener);

    void removeAppLaunchListener(Apm.OnAppLaunchListener listener);

    void addApmEventListener(IApmEventListener listener);

    void removeApmEventListener(IApmEventListener listener);

    void addApmBlockListener(IBlockListener listener);

    void removeApmBlockListener(IBlockListener listener);

    void addScrollListener(IScrollListener listener);

    void removeScrollListener(IScrollListener listener);

    IAppPreferences getAppPreferences();

    Activity getTopActivity();

    Handler getAsyncHandler();

    Looper getAsyncLooper();
}
