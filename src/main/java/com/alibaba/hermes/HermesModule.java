package com.alibaba.hermes;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.track.base.model.TrackFrom;
import android.app.Application;

import com.alibaba.android.sourcingbase.BaseModule;
import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.hermes.im.login.HermesLogin;
import com.alibaba.hermes.im.sdk.biz.HermesDBTableCache;
import com.alibaba.openatm.openim.DTImCore;

import java.util.ArrayList;
import java.util.List;

import unnamed.AccountListener;

/**
 * The IM (Hermes) module: when the application is created it declares the IM tables and starts the
 * IM engine. Work handed to nowOrDelayExecute before that waits and runs right after it; later work
 * runs at once. The member's sign-in, and a start that finds an account signed in, log it in to the IM.
 */
public class HermesModule extends BaseModule {

    private static volatile HermesModule sInstance;

    private final List<Runnable> mPending = new ArrayList<>();
    private boolean mStarted;
    private final AccountListener mImLogin = new AccountListener() {
        @Override
        public void onAccountLogin(String aliId, String loginId, boolean isLoginSuccess) {
            if (isLoginSuccess) {
                HermesLogin.doLogin(MemberInterface.getInstance().getCurrentAccountAliId(), null, new TrackFrom("AccountLogin"));
            }
        }

        @Override
        public void onPostAccountLoadFinished(boolean hasAccountLogin) {
            if (hasAccountLogin) {
                HermesLogin.doLogin(MemberInterface.getInstance().getCurrentAccountAliId(), null, new TrackFrom("AccountLoaded"));
            }
        }
    };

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
        MemberInterface.getInstance().addAuthLifecycleListener(mImLogin);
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
