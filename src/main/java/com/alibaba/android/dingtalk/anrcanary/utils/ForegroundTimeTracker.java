/*
 * Measures what share of a tracking window the app spent in the foreground, for use as a CPU-check
 * weight. startTrack registers lifecycle callbacks and opens a span if the app is in the
 * foreground, and resume and stop events post a check that opens or closes spans. endTrack
 * unregisters and closes any open span, and getCheckCPUForegroundRate divides foreground time by
 * the window. Calls must come in the order startTrack, endTrack, then getCheckCPUForegroundRate.
 */
package com.alibaba.android.dingtalk.anrcanary.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.dingtalk.anrcanary.base.log.ACLog;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ACAppUtil;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ACUtils;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ANRCanaryException;

public class ForegroundTimeTracker {
  /**
   * Milliseconds of uptime summed over closed foreground spans.
   */
  private long mForegroundTotalTime = 0;
  /**
   * Uptime at which the open foreground span began; 0 means the tracker considers the app in the
   * background.
   */
  private long mForegroundStartTime = 0;
  private long mStartTrackTime = 0;
  private long mEndTrackTime = 0;
  private final Application.ActivityLifecycleCallbacks mLifecycleCallback = new Application.ActivityLifecycleCallbacks() {
    // One shared runnable, so removeCallbacks drops a pending check before posting again and a
    // burst of events produces one check after the current main-thread message.
    private final Runnable mCheckRunnable = new Runnable() {
      @Override
      public void run() {
        onActivityLifecycleChanged();
      }
    };
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
      Handler mainHandler = ACUtils.getMainHandler();
      mainHandler.removeCallbacks(mCheckRunnable);
      mainHandler.post(mCheckRunnable);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
      Handler mainHandler = ACUtils.getMainHandler();
      mainHandler.removeCallbacks(mCheckRunnable);
      mainHandler.post(mCheckRunnable);
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }
  };

  private boolean isAppBackground() {
    return mForegroundStartTime <= 0;
  }

  public void startTrack() {
    Context applicationContext = ACUtils.getApplicationContext();
    if (applicationContext instanceof Application) {
      ((Application) applicationContext).registerActivityLifecycleCallbacks(mLifecycleCallback);
    }

    long now = SystemClock.uptimeMillis();
    // The state at start decides whether a foreground span opens right away.
    if (ACAppUtil.isAppBackgroundCompat()) {
      mForegroundStartTime = 0;
    } else {
      mForegroundStartTime = now;
    }
    mStartTrackTime = now;
  }

  public void endTrack() {
    Context applicationContext = ACUtils.getApplicationContext();
    if (applicationContext instanceof Application) {
      ((Application) applicationContext).unregisterActivityLifecycleCallbacks(mLifecycleCallback);
    }

    long now = SystemClock.uptimeMillis();
    // A span is closed only when both the system and the tracker see the foreground; if the app
    // has just gone to the background and the posted check has not run yet, that last span is not
    // counted.
    if (!ACAppUtil.isAppBackgroundCompat() && !isAppBackground()) {
      mForegroundTotalTime += (now - mForegroundStartTime);
    }
    mEndTrackTime = now;
  }

  /**
   * Misuse throws in debug builds and returns 1 otherwise. The ratio is rounded to two decimals:
   * 2500 ms foreground over a 4000 ms window gives 62.5, which rounds to 63, so the result is
   * 0.63.
   */
  public float getCheckCPUForegroundRate() {
    if (mStartTrackTime <= 0 || mEndTrackTime <= 0) {
      if (ACUtils.isDebug()) {
        throw new ANRCanaryException("ForegroundTimeTracker should call startTrack() and endTrack() before getCheckCPUForegroundRate()");
      } else {
        return 1f;
      }
    }

    if (mStartTrackTime == mEndTrackTime) {
      if (ACUtils.isDebug()) {
        throw new ANRCanaryException("ForegroundTimeTracker should call startTrack() and endTrack() in difference time");
      } else {
        return 1f;
      }
    } else if (mStartTrackTime > mEndTrackTime) {
      if (ACUtils.isDebug()) {
        throw new ANRCanaryException("ForegroundTimeTracker should call startTrack() before endTrack()");
      } else {
        return 1f;
      }
    }

    long checkCPUInterval = (mEndTrackTime - mStartTrackTime);
    if (ACUtils.isTest()) {
      ACLog.t("getCheckCPUForegroundRate, checkCPUInterval = " + checkCPUInterval + ", mForegroundTotal = " + mForegroundTotalTime);
    }
    return Math.round((float) mForegroundTotalTime / checkCPUInterval * 100) / 100f;
  }

  public long getForegroundTotalTime() {
    return mForegroundTotalTime;
  }

  private void onEnterForeground() {
    mForegroundStartTime = SystemClock.uptimeMillis();
  }

  private void onEnterBackground() {
    // Only reached from a foreground state, because onActivityLifecycleChanged returns early
    // unless the state flips, so mForegroundStartTime is non-zero here.
    mForegroundTotalTime += (SystemClock.uptimeMillis() - mForegroundStartTime);
    mForegroundStartTime = 0;
  }

  private void onActivityLifecycleChanged() {
    boolean appBackground = ACAppUtil.isAppBackgroundCompat();
    // Doing nothing when nothing changed keeps a span from being added twice or restarted.
    if (appBackground == isAppBackground()) {
      return ;
    }

    if (ACUtils.isTest()) {
      ACLog.t("onActivityLifecycleChanged, appBackground = " + appBackground);
    }

    if (appBackground) {
      onEnterBackground();
    } else {
      onEnterForeground();
    }
  }
}
