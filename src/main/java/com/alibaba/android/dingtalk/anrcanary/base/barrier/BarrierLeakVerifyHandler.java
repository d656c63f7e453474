/*
 * Runs the probe messages that BarrierLeakDetector posts on the main looper and decides from them
 * whether a sync barrier has leaked. A static counter tracks async probes run since the last sync
 * probe; reaching six means sync work was held back throughout, so the barrier with the probe's
 * token is removed. The outcome is reported to ViabilityManager, and a RemoveBarrierRunnable later
 * tries to remove a barrier with that token again and reports its result to the detector through a
 * weakly held callback.
 */
package com.alibaba.android.dingtalk.anrcanary.base.barrier;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.alibaba.android.dingtalk.anrcanary.base.log.ACLog;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ACUtils;
import com.alibaba.android.dingtalk.anrcanary.base.viability.ViabilityManager;
import com.alibaba.android.dingtalk.anrcanary.base.viability.ViabilityType;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

class BarrierLeakVerifyHandler extends Handler {
    public static final int ASYNC_MESSAGE = 0;
    public static final int SYNC_MESSAGE = 1;

    public static final int VERIFY_MESSAGE_MAX_COUNT = 6;

    // 延迟删除同步屏障时间
    public static final long DELAY_REMOVE_LEAK_BARRIER = ACUtils.isTest() ? 5000 : 2 * 60 * 1000;
    /**
     * Shared by every instance and reset both when the detector starts a round and whenever a sync
     * probe runs.
     */
    public static final AtomicInteger VERIFY_ASYNC_MESSAGE_EXE_COUNT = new AtomicInteger(0);

    /**
     * Held weakly so the handler does not keep its callback alive; once it is gone, results are
     * dropped.
     */
    private final WeakReference<BarrierLeakVerifyHandler.IBarrierLeakVerifyCallback> mCallbackRef;

    public BarrierLeakVerifyHandler(IBarrierLeakVerifyCallback callback, Looper mainLooper) {
        super(mainLooper);
        mCallbackRef = new WeakReference<>(callback);
    }

    private void notifyLeak(boolean hasFixed) {
        IBarrierLeakVerifyCallback callback = mCallbackRef.get();
        if (callback != null) {
            callback.notifyVerifyBarrierLeak(hasFixed);
        }
    }

    private void removeLeakBarrier(final int barrierToken) {
        boolean removeSyncBarrier = ACUtils.removeSyncBarrier(barrierToken);
        ACLog.i("removeLeakBarrierV2, token = " + barrierToken + ", hasRemove = " + removeSyncBarrier);
        if (removeSyncBarrier) {
            Handler mainHandler = ACUtils.getMainHandler();
            RemoveBarrierRunnable barrierRunnable = new RemoveBarrierRunnable(barrierToken, this);
            // 移除同步屏障后，插入同步屏障
            long delay = DELAY_REMOVE_LEAK_BARRIER;
            // The runnable is scheduled one millisecond ahead of the delay handed to
            // enqueueBarrierMessage, and when it runs it removes a barrier with this token again
            // and reports whether that removal succeeded.
            mainHandler.postDelayed(barrierRunnable, delay - 1);
            boolean hasMove = ACUtils.enqueueBarrierMessage(barrierToken, delay);
            ACLog.i("removeLeakBarrierV2, token = " + barrierToken + ", hasMove = " + hasMove + ", delay = " + delay);
        } else {
            ACLog.e("removeLeakBarrierV2, try move leak barrier fail");
        }
        // Probes still queued from this round are dropped, so no further async probe can trigger
        // another removal.
        removeCallbacksAndMessages(null);

        if (removeSyncBarrier) {
            ViabilityManager.getInstance().notifyViabilitySuccessEvent(ViabilityType.BARRIER_LEAK_DETECT);
        } else {
            ViabilityManager.getInstance().notifyViabilityFailEvent(ViabilityType.BARRIER_LEAK_DETECT);
        }
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case ASYNC_MESSAGE:
                // Example: barrier stuck with probes queued A1 S1 A2 S2 up to A6 S6: only A1 to A6
                // run, the count climbs to 6 and A6 triggers removal. Without the barrier, A1 then
                // S1 run in turn, so the count only moves between 0 and 1.
                int count = VERIFY_ASYNC_MESSAGE_EXE_COUNT.incrementAndGet();
                if (ACUtils.isTest()) {
                    ACLog.t("asyncMessage, count = " + count);
                }

                if (count >= VERIFY_MESSAGE_MAX_COUNT) {
                    removeLeakBarrier(msg.arg1);
                }
                break;
            case SYNC_MESSAGE:
                VERIFY_ASYNC_MESSAGE_EXE_COUNT.set(0);
                if (ACUtils.isTest()) {
                    ACLog.t("syncMessage, count 0");
                }
                break;
            default:
                break;
        }
    }

    public static class RemoveBarrierRunnable implements Runnable {
        private final int mBarrierToken;
        private final WeakReference<BarrierLeakVerifyHandler> mVerifyHandlerRef;

        public RemoveBarrierRunnable(int token, BarrierLeakVerifyHandler handler) {
            mBarrierToken = token;
            mVerifyHandlerRef = new WeakReference<>(handler);
        }

        @Override
        public void run() {
            boolean removeSyncBarrier = ACUtils.removeSyncBarrier(mBarrierToken);
            BarrierLeakVerifyHandler handler = mVerifyHandlerRef.get();
            ACLog.i("removeSyncBarrierV2, notify = " + (handler != null) + ", hasFixed = " + removeSyncBarrier);
            if (handler != null) {
                handler.notifyLeak(removeSyncBarrier);
            }
        }
    }

    public interface IBarrierLeakVerifyCallback {
        void notifyVerifyBarrierLeak(boolean hasFixed);
    }
}
