package com.alibaba.hermes;

import android.app.Application;

import com.alibaba.android.sourcingbase.BaseModule;
import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.hermes.im.sdk.biz.HermesDBTableCache;
import com.alibaba.openatm.openim.DTImCore;

import java.util.ArrayList;
import java.util.List;

/**
 * The IM (Hermes) module: when the application is created it declares the IM tables and starts the
 * IM engine. Work handed to nowOrDelayExecute before that waits and runs right after it; later work
 * runs at once.
 */
public class HermesModule extends BaseModule {

    private static volatile HermesModule sInstance;

    private final List<Runnable> mPending = new ArrayList<>();
    private boolean mStarted;

    public HermesModule() {
        sInstance = this;
    }

    public static HermesModule getInstance() {
        if (sInstance == null) {
            synchronized (HermesModule.class) {
                if (sInstance == null) {
                    new HermesModule();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onApplicationCreate(Application application, RuntimeContext runtimeContext) {
        HermesDBTableCache.getInstance().initTable();
        DTImCore.startEngine();
        List<Runnable> pending;
        synchronized (this) {
            mStarted = true;
            pending = new ArrayList<>(mPending);
            mPending.clear();
        }
        for (Runnable runnable : pending) {
            runnable.run();
        }
    }

    public void nowOrDelayExecute(Runnable runnable) {
        synchronized (this) {
            if (!mStarted) {
                mPending.add(runnable);
                return;
            }
        }
        runnable.run();
    }
}
