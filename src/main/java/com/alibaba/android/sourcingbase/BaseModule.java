/*
 * Base of feature modules: SourcingBase attaches the application at registration and again at
 * create, then calls the hooks below, which do nothing unless overridden.
 */
package com.alibaba.android.sourcingbase;

import android.app.Application;
import android.content.res.Configuration;

/**
 * A feature module registered with SourcingBase; it is told of the application's lifecycle.
 */
public abstract class BaseModule {
    private Application mApplication;

    /**
     * A null application is ignored, so attaching before one is set cannot erase an earlier value.
     */
    final void attach(Application application) {
        if (application != null) {
            mApplication = application;
        }
    }

    public Application getApplication() {
        return mApplication;
    }

    public RuntimeContext getRuntimeContext() {
        return SourcingBase.getInstance().getRuntimeContext();
    }

    public void onApplicationCreate(Application application, RuntimeContext runtimeContext) {
    }

    public void onApplicationLowMemory() {
    }

    public void onApplicationConfigurationChanged(Configuration newConfig) {
    }
}
