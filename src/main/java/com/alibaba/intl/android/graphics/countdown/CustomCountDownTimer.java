package com.alibaba.intl.android.graphics.countdown;

import android.os.CountDownTimer;

/**
 * A count-down on the main thread that can be stopped and started again from the full time.
 */
public abstract class CustomCountDownTimer {

    private final long mMillisInFuture;
    private final long mCountDownInterval;
    private CountDownTimer mTimer;

    public CustomCountDownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountDownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    /** Starts counting from the full time (a running count is dropped first). */
    public synchronized void start() {
        stop();
        mTimer = new CountDownTimer(mMillisInFuture, mCountDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                CustomCountDownTimer.this.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                CustomCountDownTimer.this.onFinish();
            }
        }.start();
    }

    public synchronized void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
