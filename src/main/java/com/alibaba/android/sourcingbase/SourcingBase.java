package com.alibaba.android.sourcingbase;

import android.app.Application;
import android.content.res.Configuration;

import com.alibaba.android.sourcingbase.install.InstallCheckContext;
import com.alibaba.android.sourcingbase.install.InstallChecker;
import com.alibaba.android.sourcingbase.interfaces.BaseInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide holder of the application, its runtime context and the registered modules, which
 * receive the application's create, low-memory and configuration callbacks.
 */
public class SourcingBase {
    private static final SourcingBase INSTANCE = new SourcingBase();

    private volatile Application mApplication;
    private volatile RuntimeContext mRuntimeContext;
    private final List<BaseModule> mModules = new ArrayList<>();
    private final Map<String, BaseInterface> mDefaultImpls = new HashMap<>();

    private SourcingBase() {
    }

    public static SourcingBase getInstance() {
        return INSTANCE;
    }

    public Application getApplicationContext() {
        return mApplication;
    }

    /**
     * The first application set also builds the runtime context; later calls with the same
     * application change nothing.
     */
    public synchronized void setApplicationContext(Application application) {
        if (application == null || application == mApplication) {
            return;
        }
        mApplication = application;
        mRuntimeContext = new RuntimeContext(application);
    }

    public RuntimeContext getRuntimeContext() {
        RuntimeContext runtimeContext = mRuntimeContext;
        if (runtimeContext == null) {
            synchronized (this) {
                if (mRuntimeContext == null) {
                    mRuntimeContext = new RuntimeContext(mApplication);
                }
                runtimeContext = mRuntimeContext;
            }
        }
        return runtimeContext;
    }

    /**
     * Modules are called back in registration order; registering one twice has no effect.
     */
    public void registerModule(BaseModule module) {
        synchronized (mModules) {
            if (module != null && !mModules.contains(module)) {
                module.attach(mApplication);
                mModules.add(module);
            }
        }
    }

    private List<BaseModule> modules() {
        synchronized (mModules) {
            return new ArrayList<>(mModules);
        }
    }

    public void onApplicationCreate() {
        for (BaseModule module : modules()) {
            module.attach(mApplication);
            module.onApplicationCreate(mApplication, getRuntimeContext());
        }
    }

    public void onApplicationLowMemory() {
        for (BaseModule module : modules()) {
            module.onApplicationLowMemory();
        }
    }

    public void onApplicationConfigurationChanged(Configuration newConfig) {
        for (BaseModule module : modules()) {
            module.onApplicationConfigurationChanged(newConfig);
        }
    }

    /**
     * A default implementation registered here is handed out before any implementation named in
     * the class path config.
     */
    public void registerDefaultImpl(String interfaceName, BaseInterface impl) {
        synchronized (mDefaultImpls) {
            mDefaultImpls.put(interfaceName, impl);
        }
    }

    public BaseInterface getDefaultImpl(String interfaceName) {
        synchronized (mDefaultImpls) {
            return mDefaultImpls.get(interfaceName);
        }
    }

    public InstallChecker buildInstallChecker(InstallCheckContext context) {
        if (context == null) {
            return null;
        }
        return new InstallChecker(context);
    }
}
