/*
 * Keeps three flags per conversation (auto-follow enabled, show and has-task) in memory maps
 * backed by shared preferences, and syncs them with the server through BizAccioInquiry. Reads
 * check the memory map first, then the preference stored under a key prefix plus the conversation
 * id, then remember the result. queryStatus and toggleStatus run the server call in a TaskFactory
 * job, write results to both the map and preferences, and deliver callbacks on the main thread.
 * init must run first. Before it, preference reads return false and writes are dropped, while the
 * memory maps still work.
 */
package com.alibaba.hermes.im.accioinquiry;

import android.content.Context;
import android.nirvana.core.async.TaskFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnetra.android.app.R;
import com.alibaba.hermes.im.sdk.biz.BizAccioInquiry;
import com.alibaba.openatm.util.ImLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import unnamed.AccioDPLToast;
import unnamed.PreferenceHelper;

public class AccioInquiryManager {

    private static final String SP_KEY_PREFIX = "accio_inquiry_";
    private static final String SP_KEY_ENABLED = "accio_inquiry_enabled_";
    private static final String SP_KEY_SHOW = "accio_inquiry_show_";
    private static final String SP_KEY_HAS_TASK = "accio_inquiry_has_task_";

    /**
     * Volatile with double-checked locking in getInstance, so only one instance is created even
     * when threads race on first access.
     */
    private static volatile AccioInquiryManager sInstance;

    public static AccioInquiryManager getInstance() {
        if (sInstance == null) {
            synchronized (AccioInquiryManager.class) {
                if (sInstance == null) {
                    sInstance = new AccioInquiryManager();
                }
            }
        }
        return sInstance;
    }

    private static final String TAG = "AccioInquiryManager";
    private Context mContext;
    /**
     * Synchronized maps, since queryStatus writes them from a background job while the getters can
     * run on other threads.
     */
    private Map<String, Boolean> mEnabledCache = Collections.synchronizedMap(new HashMap<>());
    private Map<String, Boolean> mShowCache = Collections.synchronizedMap(new HashMap<>());
    private Map<String, Boolean> mHasTaskCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * Holds one listener per conversation id; registering again replaces the previous one.
     */
    private Map<String, OnStatusChangeListener> mListeners = new HashMap<>();

    private AccioInquiryManager() {
    }

    private boolean getEnabledFromSP(String conversationId) {
        if (mContext == null) return false;
        // Example: conversation "c1" is stored under "accio_inquiry_enabled_c1", and a missing key
        // reads as false.
        return PreferenceHelper.getBoolean2(mContext, SP_KEY_ENABLED + conversationId, false);
    }

    private boolean getHasTaskFromSP(String conversationId) {
        if (mContext == null) return false;
        return PreferenceHelper.getBoolean2(mContext, SP_KEY_HAS_TASK + conversationId, false);
    }

    private boolean getShowFromSP(String conversationId) {
        if (mContext == null) return false;
        return PreferenceHelper.getBoolean2(mContext, SP_KEY_SHOW + conversationId, false);
    }

    /**
     * On the main thread, shows the generic failure toast and reports errorMsg. errorMsg may be
     * null when the thrown exception carried no message.
     */
    private void handleToggleFailure(String errorMsg, @Nullable OnToggleListener listener) {
        runOnMainThread(
                () -> {
                    if (mContext != null) {
                        String msg = mContext.getString(R.string.accio_inquiry_toast_failed);
                        AccioDPLToast.showText(mContext, msg);
                    }
                    if (listener != null) {
                        listener.onFailed(errorMsg);
                    }
                });
    }

    private void notifyStatusChanged(String conversationId, boolean enabled) {
        OnStatusChangeListener listener = mListeners.get(conversationId);
        if (listener != null) {
            listener.onStatusChanged(enabled);
        }
    }

    /**
     * Runs inline when already on the main thread, otherwise posts to a new main-looper handler.
     * Either way, callbacks and toasts reach the UI thread.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    private void saveEnabledToSP(String conversationId, boolean enabled) {
        if (mContext == null) return;
        PreferenceHelper.putBoolean(mContext, SP_KEY_ENABLED + conversationId, enabled);
    }

    private void saveHasTaskToSP(String conversationId, boolean hasTask) {
        if (mContext == null) return;
        PreferenceHelper.putBoolean(mContext, SP_KEY_HAS_TASK + conversationId, hasTask);
    }

    private void saveShowToSP(String conversationId, boolean show) {
        if (mContext == null) return;
        PreferenceHelper.putBoolean(mContext, SP_KEY_SHOW + conversationId, show);
    }

    /**
     * Removes the conversation's three flags from memory and from preferences, so the next read
     * returns false until a query or update stores a new value. Without a context, only the memory
     * entries are removed.
     */
    public void clearCache(@NonNull String conversationId) {
        mEnabledCache.remove(conversationId);
        mShowCache.remove(conversationId);
        mHasTaskCache.remove(conversationId);
        if (mContext != null) {
            PreferenceHelper.removeKey(mContext, SP_KEY_ENABLED + conversationId);
            PreferenceHelper.removeKey(mContext, SP_KEY_SHOW + conversationId);
            PreferenceHelper.removeKey(mContext, SP_KEY_HAS_TASK + conversationId);
        }
    }

    public boolean hasTask(@NonNull String conversationId) {
        if (TextUtils.isEmpty(conversationId)) {
            return false;
        }
        // After the first read the value is remembered. Later calls ignore preference changes made
        // outside this class until clearCache runs.
        if (mHasTaskCache.containsKey(conversationId)) {
            return mHasTaskCache.get(conversationId);
        }
        boolean value = getHasTaskFromSP(conversationId);
        mHasTaskCache.put(conversationId, value);
        return value;
    }

    /**
     * Only the first context is kept. Its application context is stored, so the singleton does not
     * hold on to an activity.
     */
    public void init(@NonNull Context context) {
        if (mContext != null) {
            return;
        }
        mContext = context.getApplicationContext();
    }

    /**
     * Same lookup order as hasTask; an empty id returns false without touching the cache.
     */
    public boolean isEnabled(@NonNull String conversationId) {
        if (TextUtils.isEmpty(conversationId)) {
            return false;
        }
        if (mEnabledCache.containsKey(conversationId)) {
            return mEnabledCache.get(conversationId);
        }
        boolean value = getEnabledFromSP(conversationId);
        mEnabledCache.put(conversationId, value);
        return value;
    }

    /**
     * An empty id fails synchronously on the caller's thread. Otherwise the server call runs in a
     * background job, and success or failure is posted to the main thread.
     */
    public void queryStatus(
            @NonNull String conversationId, @Nullable OnQueryListener listener) {
        if (TextUtils.isEmpty(conversationId)) {
            if (listener != null) {
                listener.onFailed("conversationId is empty");
            }
            return;
        }
        TaskFactory.forJob(
                        () -> {
                            try {
                                AccioInquiryStatus status =
                                        BizAccioInquiry.getInstance()
                                                .queryAutoFollowStatus(conversationId);
                                // A response overwrites all three flags in memory and preferences
                                // before the listener hears about it, so getters called from
                                // onSuccess see the new values.
                                if (status != null) {
                                    mEnabledCache.put(conversationId, status.isAutoFollow());
                                    mShowCache.put(conversationId, status.isShow());
                                    mHasTaskCache.put(conversationId, status.isHasTask());
                                    saveEnabledToSP(conversationId, status.isAutoFollow());
                                    saveShowToSP(conversationId, status.isShow());
                                    saveHasTaskToSP(conversationId, status.isHasTask());
                                    if (ImLog.debug()) {
                                        ImLog.dMsg(
                                                TAG,
                                                "queryStatus success, conversationId="
                                                        + conversationId
                                                        + ", status="
                                                        + status);
                                    }
                                    if (listener != null) {
                                        runOnMainThread(() -> listener.onSuccess(status));
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception from the server call becomes a "Query failed: "
                                // message, and the caches and preferences keep their previous
                                // values.
                                String errorMsg = "Query failed: " + e.getMessage();
                                ImLog.eMsg(TAG, errorMsg);
                                if (listener != null) {
                                    runOnMainThread(() -> listener.onFailed(errorMsg));
                                }
                            }
                            return null;
                        })
                .execute();
    }

    public void registerStatusChangeListener(
            @NonNull String conversationId, @NonNull OnStatusChangeListener listener) {
        // The listener is not persisted, and it is only called from toggleStatus after a
        // successful update.
        mListeners.put(conversationId, listener);
    }

    /**
     * An empty id fails synchronously. Otherwise the server update runs in a job, and only a true
     * result changes local state. A false result or an exception leads to the failure toast and
     * onFailed.
     */
    public void toggleStatus(
            @NonNull String conversationId,
            boolean enabled,
            @Nullable OnToggleListener listener) {
        if (TextUtils.isEmpty(conversationId)) {
            if (listener != null) {
                listener.onFailed("conversationId is empty");
            }
            return;
        }
        TaskFactory.forJob(
                        () ->
                                BizAccioInquiry.getInstance()
                                        .updateAutoFollowStatus(conversationId, enabled))
                .onSuccess(
                        success -> {
                            if (success) {
                                // The cache and preferences are written before the main-thread
                                // block runs, so the status-change listener and onSuccess see the
                                // new value through isEnabled.
                                mEnabledCache.put(conversationId, enabled);
                                saveEnabledToSP(conversationId, enabled);
                                if (ImLog.debug()) {
                                    ImLog.dMsg(
                                            TAG,
                                            "toggleStatus success, conversationId="
                                                    + conversationId
                                                    + ", enabled="
                                                    + enabled);
                                }
                                runOnMainThread(
                                        () -> {
                                            // The registered status-change listener fires first,
                                            // then the toast, then the caller's listener, all on
                                            // the main thread.
                                            notifyStatusChanged(conversationId, enabled);
                                            if (mContext != null) {
                                                String msg =
                                                        enabled
                                                                ? mContext.getString(
                                                                        R.string
                                                                                .accio_inquiry_toast_turned_on)
                                                                : mContext.getString(
                                                                        R.string
                                                                                .accio_inquiry_toast_turned_off);
                                                AccioDPLToast.showWithIcon(
                                                        mContext,
                                                        msg,
                                                        R.drawable.ic_accio_inquiry_toast_success);
                                            }
                                            if (listener != null) {
                                                listener.onSuccess(enabled);
                                            }
                                        });
                            } else {
                                // A false server result is handled like an error, but with a fixed
                                // message instead of exception text.
                                String errorMsg = "Update failed: server returned false";
                                ImLog.eMsg(TAG, errorMsg);
                                handleToggleFailure(errorMsg, listener);
                            }
                        })
                .onError(
                        e -> {
                            ImLog.eMsg(TAG, "Toggle failed: " + e);
                            handleToggleFailure(e.getMessage(), listener);
                        })
                .execute();
    }

    public void unregisterStatusChangeListener(@NonNull String conversationId) {
        mListeners.remove(conversationId);
    }

    /**
     * Local-only update: no server call, no empty-id check and no listener notification.
     */
    public void updateHasTask(@NonNull String conversationId, boolean hasTask) {
        mHasTaskCache.put(conversationId, hasTask);
        saveHasTaskToSP(conversationId, hasTask);
    }

    /**
     * Callbacks arrive on the main thread, except the empty-id failure, which runs on the caller's
     * thread.
     */
    public interface OnQueryListener {
        void onSuccess(AccioInquiryStatus status);

        void onFailed(String errorMsg);
    }

    /**
     * Fired on the main thread after toggleStatus succeeds for the registered conversation.
     */
    public interface OnStatusChangeListener {
        void onStatusChanged(boolean enabled);
    }

    public interface OnToggleListener {
        void onSuccess(boolean enabled);

        void onFailed(String errorMsg);
    }
}
