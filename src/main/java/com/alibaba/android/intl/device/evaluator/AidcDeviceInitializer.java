/*
 * Loads a cached device level and score from shared preferences and publishes them to DeviceInfo
 * and an optional listener when the cache is still fresh. Otherwise it schedules a remote fetch on
 * the given handler 5000 ms later. The remote result returns through the DeviceScoreListener
 * callbacks, which clear the pending flag, publish the new values and store them with a timestamp
 * for the next freshness check. Set the context and handler through the chained setters before
 * calling loadDeviceScore.
 */
package com.alibaba.android.intl.device.evaluator;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.android.intl.device.DeviceInfo;
import com.alibaba.android.intl.device.LevelChangedListener;

import java.util.Locale;

import unnamed.AppContextHolder;
import unnamed.DevicePrefs;

public class AidcDeviceInitializer implements RemoteDeviceManager.DeviceScoreListener {

    private static final String KEY_AIDC_SCORE = "aidc_score";
    private static final String KEY_AIDC_TIMESTAMP = "aidc_lasttimestamp";
    private static final String KEY_AIDC_LEVEL = "aidc_level_name";
    /**
     * Freshness window, converted by AppContextHolder.periodToMillis before it is added to the
     * stored timestamp; also the fallback for setValidPeriod.
     */
    private static final long DEFAULT_VALID_PERIOD = 48L;

    private String localLevel = null;
    private float localScore = 0.0f;
    private LevelChangedListener changedListener;
    private Handler handler;

    /**
     * Set while a remote request is outstanding and cleared by either callback, so repeated fetch
     * triggers collapse into one request.
     */
    private volatile boolean isPending = false;

    private Context context;

    private long validPeriod = DEFAULT_VALID_PERIOD;

    final void fetchFromRemote() {
        if (isPending) {
            // already pending...
            return;
        }
        isPending = true;

        RemoteDeviceManager remoteDeviceManager = new RemoteDeviceManager(this);
        remoteDeviceManager.requestRemoteDeviceScore();
    }

    /**
     * Maps a level string to 0, 1 or 2 by its HIGH_, MEDIUM_ or LOW_ prefix, ignoring case. For
     * example, "medium_2" becomes "MEDIUM_2" and yields 1, while null or any other prefix yields
     * -1.
     */
    private static int getDeviceLevel(String level) {
        if (level == null) {
            return -1;
        }
        String localLevel = level.toUpperCase(Locale.ENGLISH);
        if (localLevel.startsWith("HIGH_")) {
            return 0;
        } else if (localLevel.startsWith("MEDIUM_")) {
            return 1;
        } else if (localLevel.startsWith("LOW_")) {
            return 2;
        }
        return -1;
    }

    /**
     * Fresh only when a level is present, a timestamp was stored, and the current time is still
     * before that timestamp plus the converted valid period.
     */
    private boolean isLocalScoreValid(SharedPreferences prefs, String level) {
        if (TextUtils.isEmpty(level)) {
            return false;
        }

        long lastTime = prefs.getLong(KEY_AIDC_TIMESTAMP, -1);
        if (lastTime == -1) {
            return false;
        }
        long current = System.currentTimeMillis();
        return current < lastTime + AppContextHolder.periodToMillis(validPeriod);
    }

    private boolean loadFromStorage(SharedPreferences prefs) {
        if (prefs.contains(KEY_AIDC_LEVEL)) {
            localLevel = prefs.getString(KEY_AIDC_LEVEL, "");
            // If a level is stored without a score, the score defaults to 100.
            localScore = prefs.getFloat(KEY_AIDC_SCORE, 100);
            return true;
        }
        return false;
    }

    private void notifyLevelChanged() {
        DeviceInfo.instance.aidcDeviceLevel = getDeviceLevel(localLevel);
        DeviceInfo.instance.aidcScore = localScore;

        if (changedListener != null) {
            changedListener.onAIDCLevelChanged(getDeviceLevel(localLevel), localScore);
        }
    }

    public SharedPreferences.Editor getEditor() {
        return DevicePrefs.getEditor();
    }

    public SharedPreferences getSP() {
        return DevicePrefs.getPrefs();
    }

    /**
     * Needs the context, which is checked, and the handler, which is used when the cache is stale.
     * Stale cached values are still loaded into the fields but are not published until a remote
     * result arrives.
     */
    public void loadDeviceScore() {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        SharedPreferences prefs = getSP();
        loadFromStorage(prefs);
        if (isLocalScoreValid(prefs, localLevel)) {
            notifyLevelChanged();
        } else {
            // Get remote level
            handler.postDelayed(new DelayedRemoteFetchRunnable(this), 5000);
        }
    }

    @Override
    public void onFailed(String error) {
        isPending = false;
    }

    @Override
    public void onScoreReceive(String level, float score) {
        isPending = false;
        localLevel = level;
        localScore = score;
        notifyLevelChanged();

        // Listeners are notified even for an empty level, but only a non-empty level is persisted,
        // so an empty result never refreshes the stored timestamp.
        if (!TextUtils.isEmpty(level)) {
            SharedPreferences.Editor editor = getEditor();
            editor.putString(KEY_AIDC_LEVEL, level);
            editor.putFloat(KEY_AIDC_SCORE, score);
            editor.putLong(KEY_AIDC_TIMESTAMP, System.currentTimeMillis());
            editor.apply();
        }
    }

    public AidcDeviceInitializer setAppContext(Application application) {
        this.context = application;
        return this;
    }

    public AidcDeviceInitializer setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }

    public AidcDeviceInitializer setLevelChangedListener(LevelChangedListener listener) {
        this.changedListener = listener;
        return this;
    }

    public AidcDeviceInitializer setValidPeriod(long validPeriod) {
        this.validPeriod = validPeriod;
        // Zero or negative periods fall back to the default, so setValidPeriod(0) leaves 48.
        if (validPeriod <= 0) {
            this.validPeriod = DEFAULT_VALID_PERIOD;
        }
        return this;
    }
}
