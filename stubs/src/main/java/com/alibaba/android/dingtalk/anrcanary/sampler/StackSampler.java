// Stand-in for the ANR canary SDK's stack sampler: once started, a background thread takes the watched
// thread's stack every interval and keeps the last 20 s of samples. A span's entries are its samples with
// their time since the span began and the gap since the sample before.
package com.alibaba.android.dingtalk.anrcanary.sampler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.alibaba.android.dingtalk.anrcanary.base.stack.AnnotatedStackTraceElement;
import com.alibaba.android.dingtalk.anrcanary.base.stack.ForceThreadStackTraceGetterFactory;
import com.alibaba.android.dingtalk.anrcanary.data.StackTraceInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class StackSampler {
    private static final long KEEP_MS = 20000L;

    private static final class Sample {
        final long time;
        final AnnotatedStackTraceElement[] frames;
        final Thread.State state;

        Sample(long time, AnnotatedStackTraceElement[] frames, Thread.State state) {
            this.time = time;
            this.frames = frames;
            this.state = state;
        }
    }

    private final Thread mThread;
    private final long mInterval;
    private final LinkedList<Sample> mSamples = new LinkedList<>();
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private volatile boolean mRunning;

    private final Runnable mSampleTask = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            sample();
            mHandler.postDelayed(this, mInterval);
        }
    };

    public StackSampler(Thread thread, long interval) {
        mThread = thread;
        mInterval = interval;
    }

    public synchronized void start() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("ANRCanary-sampler");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }
        mHandler.postDelayed(mSampleTask, mInterval);
    }

    public synchronized void stop() {
        mRunning = false;
        if (mHandler != null) {
            mHandler.removeCallbacks(mSampleTask);
        }
    }

    public synchronized void release() {
        stop();
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
            mHandler = null;
        }
        synchronized (mSamples) {
            mSamples.clear();
        }
    }

    /** Called as the watched looper starts (true) or ends (false) a message; drops samples past 20 s. */
    public void dispatchEvent(boolean start, String messageStr) {
        trim(SystemClock.uptimeMillis());
    }

    void sample() {
        long now = SystemClock.uptimeMillis();
        Sample s = new Sample(now, ForceThreadStackTraceGetterFactory.getImpl().get(mThread), mThread.getState());
        synchronized (mSamples) {
            mSamples.add(s);
        }
        trim(now);
    }

    private void trim(long now) {
        synchronized (mSamples) {
            while (!mSamples.isEmpty() && now - mSamples.getFirst().time > KEEP_MS) {
                mSamples.removeFirst();
            }
        }
    }

    public List<StackTraceInfo> getThreadStackEntries(long startTime) {
        return getThreadStackEntries(startTime, Long.MAX_VALUE);
    }

    public List<StackTraceInfo> getThreadStackEntries(long startTime, long endTime) {
        List<StackTraceInfo> out = new ArrayList<>();
        synchronized (mSamples) {
            long last = startTime;
            for (Sample s : mSamples) {
                if (s.time < startTime || s.time > endTime) {
                    continue;
                }
                out.add(new StackTraceInfo(s.time - startTime, s.time - last, 0, s.frames, s.state));
                last = s.time;
            }
        }
        return out;
    }
}
