// Stand-in for the ANR canary SDK's looper monitor: the main looper's message log tells its listeners when a
// message starts (">>>>> Dispatching") and ends ("<<<<< Finished"), with the log line as the message text.
package com.alibaba.android.dingtalk.anrcanary.base.monitor;

import android.os.Looper;
import android.util.Printer;

import java.util.concurrent.CopyOnWriteArrayList;

public class LooperMonitor implements Printer {
    public interface LooperDispatchListener {
        void dispatchStart(String messageStr);

        void dispatchEnd(String messageStr);
    }

    private static LooperMonitor sMainMonitor;

    private final CopyOnWriteArrayList<LooperDispatchListener> mListeners = new CopyOnWriteArrayList<>();

    private LooperMonitor(Looper looper) {
        looper.setMessageLogging(this);
    }

    public static synchronized LooperMonitor getMainMonitor() {
        if (sMainMonitor == null) {
            sMainMonitor = new LooperMonitor(Looper.getMainLooper());
        }
        return sMainMonitor;
    }

    public void addListener(LooperDispatchListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void println(String x) {
        if (x == null) {
            return;
        }
        if (x.startsWith(">>>>> Dispatching")) {
            for (LooperDispatchListener l : mListeners) {
                l.dispatchStart(x);
            }
        } else if (x.startsWith("<<<<< Finished")) {
            for (LooperDispatchListener l : mListeners) {
                l.dispatchEnd(x);
            }
        }
    }
}
