/*
 * Looks for a sync barrier stuck at the head of the main looper's queue, hands it to
 * BarrierLeakVerifyHandler to confirm and remove, and passes the outcome to registered listeners.
 * checkLeakBarrier reads the head message by reflection; when it is a barrier that has waited at
 * least maxBlockTime, verifyBarrierLeak posts interleaved async and sync probe messages to a
 * main-looper handler. That handler later calls notifyVerifyBarrierLeak with whether the barrier
 * was removed, and each listener gets that result. The detector is a process-wide singleton, and
 * its reflective field and verify handler are each created lazily once.
 */
package com.alibaba.android.dingtalk.anrcanary.base.barrier;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;

import com.alibaba.android.dingtalk.anrcanary.base.log.ACLog;
import com.alibaba.android.dingtalk.anrcanary.base.reflect.ReflectField;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ACUtils;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ListenerMgr;

public class BarrierLeakDetector implements BarrierLeakVerifyHandler.IBarrierLeakVerifyCallback {
    private final ListenerMgr<IBarrierLeakDetectorListener> mListeners = new ListenerMgr<>();
    private volatile ReflectField<Message> mMessagesField;
    private Handler mVerifyHandler;

    private ReflectField<Message> getMessagesField() {
        if (mMessagesField == null) {
            synchronized (this) {
                if (mMessagesField == null) {
                    mMessagesField = new ReflectField<>(MessageQueue.class, "mMessages");
                }
            }
        }
        return mMessagesField;
    }

    private Handler getVerifyHandler() {
        if (mVerifyHandler == null) {
            synchronized (this) {
                if (mVerifyHandler == null) {
                    mVerifyHandler = new BarrierLeakVerifyHandler(this, Looper.getMainLooper());
                }
            }
        }

        return mVerifyHandler;
    }

    private void verifyBarrierLeak(final int barrierToken) {
        ACLog.i("verifyBarrierLeak, barrierToken = " + barrierToken);
        // The shared counter and any probes left from an earlier round are cleared first, so only
        // this round's messages decide the outcome.
        BarrierLeakVerifyHandler.VERIFY_ASYNC_MESSAGE_EXE_COUNT.set(0);
        Handler handler = getVerifyHandler();
        handler.removeCallbacksAndMessages(null);
        // Probes alternate async then sync, six pairs in all. Async messages pass a barrier and
        // sync ones do not: with no barrier each sync probe runs and resets the count, so it never
        // reaches six; with the barrier stuck only the six async probes run.
        for (int i = 0; i < BarrierLeakVerifyHandler.VERIFY_MESSAGE_MAX_COUNT; i++) {
            Message asyncMessage = Message.obtain(handler, BarrierLeakVerifyHandler.ASYNC_MESSAGE);
            // The barrier's token travels in arg1 so the handler knows which barrier to remove.
            asyncMessage.arg1 = barrierToken;
            ACUtils.setAsyncMessage(asyncMessage, true);

            Message syncMessage = Message.obtain(handler, BarrierLeakVerifyHandler.SYNC_MESSAGE);

            handler.sendMessage(asyncMessage);
            handler.sendMessage(syncMessage);
        }
    }

    public void addBarrierLeakDetectorListener(IBarrierLeakDetectorListener listener) {
        if (listener == null) {
            return;
        }

        mListeners.register(listener);
    }

    /**
     * 检测同步屏障泄露
     * 1、当起始Message是同步屏障，且阻塞时间超过maxBlockTime
     * 2、连续多次都可达到前置两条，则可认为是同步屏障泄露
     *
     * @param maxBlockTime 允许阻塞的最大时间
     */
    public void checkLeakBarrier(long maxBlockTime) {
        if (ACUtils.isTest()) {
            ACLog.t("checkLeakBarrier");
        }

        MessageQueue mainQueue = ACUtils.getMessageQueue(Looper.getMainLooper());
        if (mainQueue == null) {
            return;
        }

        // Holding the queue's own monitor, which MessageQueue also locks when changing its list,
        // keeps the head message from changing while it is inspected.
        synchronized (mainQueue) {
            Message message = getMessagesField().getWithoutThrow(mainQueue);
            if (message == null) {
                if (ACUtils.isTest()) {
                    ACLog.t("startMessage null, return");
                }
                return;
            }

            Handler target = message.getTarget();
            long when = message.getWhen();
            // A barrier is a message without a target handler, and its arg1 holds the barrier
            // token passed on below.
            if (target != null || when <= 0) {
                // 起始的是普通消息
                if (ACUtils.isTest()) {
                    ACLog.t("not barrier message, return");
                }
                return;
            }

            long now = SystemClock.uptimeMillis();
            // Example: maxBlockTime 5000, barrier when 1000, now 7000 gives blockTime 6000, which
            // is not below 5000, so verification starts.
            long blockTime = now - when;
            if (blockTime < maxBlockTime) {
                if (ACUtils.isTest()) {
                    ACLog.t("in allow block time, return, blockTime = " + blockTime);
                }
                return;
            }

            verifyBarrierLeak(message.arg1);
        }
    }

    @Override
    public void notifyVerifyBarrierLeak(final boolean hasFixed) {
        ACLog.i("notifyDetectBarrierLeak, hasFixed = " + hasFixed + ", mListeners = " + mListeners.size());
        if (mListeners.isEmpty()) {
            return;
        }

        mListeners.startNotify(new ListenerMgr.INotifyCallback<IBarrierLeakDetectorListener>() {
            @Override
            public void onNotify(IBarrierLeakDetectorListener listener) {
                listener.onDetectBarrierLeak(hasFixed);
            }
        });
    }

    public void removeBarrierLeakDetectorListener(IBarrierLeakDetectorListener listener) {
        mListeners.unregister(listener);
    }

    /**
     * The holder creates the singleton on the first getInstance call, relying on class
     * initialization for thread safety.
     */
    public static class InstanceHolder {
        private static final BarrierLeakDetector INSTANCE = new BarrierLeakDetector();

        private InstanceHolder() {
        }
    }

    public static BarrierLeakDetector getInstance() {
        return BarrierLeakDetector.InstanceHolder.INSTANCE;
    }

    private BarrierLeakDetector() {
    }
}
