package com.alibaba.intl.android.network.task;

/**
 * A file transfer that runs off the caller's thread and reports through its callback.
 */
public abstract class FileTask {

    private volatile boolean mRunning;

    public boolean isRunning() {
        return mRunning;
    }

    protected void setRunning(boolean running) {
        mRunning = running;
    }

    public abstract void asyncStart();
}
