// Stand-in for the ANR canary SDK's ANR-dialog watcher: once started, every second a background thread asks
// the system whether this process is "not responding" (see ACAppUtil.getANRSystemInfo) and tells the callback
// once per such spell.
package com.alibaba.android.dingtalk.anrcanary.sampler;

import android.os.Handler;
import android.os.HandlerThread;

import com.alibaba.android.dingtalk.anrcanary.base.utils.ACAppUtil;

import java.util.Map;

public class CheckAnrErrorSampler {
    public interface IFindAnrCallback {
        void onFindAnr(Map<String, Object> anrSystemInfo);
    }

    private static final long INTERVAL_MS = 1000L;

    private final IFindAnrCallback mCallback;
    private HandlerThread mThread;
    private Handler mHandler;
    private boolean mInAnr;

    private final Runnable mCheckTask = new Runnable() {
        @Override
        public void run() {
            check();
            mHandler.postDelayed(this, INTERVAL_MS);
        }
    };

    public CheckAnrErrorSampler(IFindAnrCallback callback) {
        mCallback = callback;
    }

    public synchronized void start() {
        if (mThread != null) {
            return;
        }
        mThread = new HandlerThread("ANRCanary-check");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mHandler.post(mCheckTask);
    }

    public synchronized void stop() {
        if (mThread != null) {
            mHandler.removeCallbacks(mCheckTask);
            mThread.quit();
            mThread = null;
            mHandler = null;
        }
    }

    void check() {
        Map<String, Object> info = ACAppUtil.getANRSystemInfo();
        boolean inAnr = !info.isEmpty();
        if (inAnr && !mInAnr) {
            mCallback.onFindAnr(info);
        }
        mInAnr = inAnr;
    }
}
