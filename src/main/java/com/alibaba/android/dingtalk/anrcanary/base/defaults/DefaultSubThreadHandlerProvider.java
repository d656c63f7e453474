/*
 * Lazily starts one background HandlerThread and hands out a Handler bound to its looper, building
 * both under the instance lock so concurrent callers share a single thread. release quits that
 * thread and clears the thread field; the next getSubThreadHandler call then starts a fresh thread
 * and handler.
 */
package com.alibaba.android.dingtalk.anrcanary.base.defaults;

import android.os.Handler;
import android.os.HandlerThread;

public class DefaultSubThreadHandlerProvider implements ISubThreadHandlerProvider {
    private volatile HandlerThread mHandlerThread;
    private volatile Handler mHandler;

    @Override
    public Handler getSubThreadHandler() {
        if (mHandlerThread == null || mHandler == null) {
            synchronized (this) {
                if (mHandlerThread == null || mHandler == null) {
                    mHandlerThread = new HandlerThread("ANRCanary-HandleThread");
                    mHandlerThread.start();
                    mHandler = new Handler(mHandlerThread.getLooper());
                }
            }
        }
        return mHandler;
    }

    // 外部使用方释放
    public void release() {
        synchronized (this) {
            if (mHandlerThread != null) {
                if (mHandlerThread.isAlive()) {
                    // quitSafely lets messages already due run before the looper stops, while
                    // later-dated ones are dropped.
                    mHandlerThread.quitSafely();
                }
                mHandlerThread = null;
            }
        }
    }

    public static class InstanceHolder {
        private static final DefaultSubThreadHandlerProvider INSTANCE = new DefaultSubThreadHandlerProvider();

        private InstanceHolder() {
        }
    }

    public static DefaultSubThreadHandlerProvider getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private DefaultSubThreadHandlerProvider() {

    }
}
