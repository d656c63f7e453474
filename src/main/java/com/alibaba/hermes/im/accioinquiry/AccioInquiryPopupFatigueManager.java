/*
 * Decides whether a popup may appear, using three global preference values: a show count, the last
 * show time and an ever-enabled flag. canShow allows it only if the flag is unset, fewer than
 * three shows have happened, and a day has passed since the last one. recordShow and
 * recordEverEnabled update those values. Without init, canShow returns false and both record
 * methods do nothing.
 */
package com.alibaba.hermes.im.accioinquiry;

import android.content.Context;

import unnamed.PreferenceHelper;

public class AccioInquiryPopupFatigueManager {

    private static final String SP_KEY_POPUP_SHOW_COUNT = "accio_inquiry_popup_show_count";
    private static final String SP_KEY_POPUP_LAST_SHOW_TIME = "accio_inquiry_popup_last_show_time";
    private static final String SP_KEY_POPUP_EVER_ENABLED = "accio_inquiry_popup_ever_enabled";

    private static final long MIN_INTERVAL_MS = 24 * 60 * 60 * 1000L;

    private static final int MAX_SHOW_COUNT = 3;

    private static AccioInquiryPopupFatigueManager sInstance;
    private Context mContext;

    private AccioInquiryPopupFatigueManager() {
    }

    public static AccioInquiryPopupFatigueManager getInstance() {
        if (sInstance == null) {
            synchronized (AccioInquiryPopupFatigueManager.class) {
                if (sInstance == null) {
                    sInstance = new AccioInquiryPopupFatigueManager();
                }
            }
        }
        return sInstance;
    }

    private long getLastShowTime() {
        if (mContext == null) {
            return Long.MAX_VALUE;
        }
        return PreferenceHelper.getLongWithDefault(
                mContext, SP_KEY_POPUP_LAST_SHOW_TIME, 0);
    }

    private int getShowCount() {
        if (mContext == null) {
            return MAX_SHOW_COUNT;
        }
        return PreferenceHelper.getIntWithDefault(
                mContext, SP_KEY_POPUP_SHOW_COUNT, 0);
    }

    private boolean hasEverEnabled() {
        if (mContext == null) {
            return true;
        }
        return PreferenceHelper.getBoolean2(
                mContext, SP_KEY_POPUP_EVER_ENABLED, false);
    }

    /**
     * Example: a count of 2 with the last show 10 hours ago returns false. After 24 hours it
     * returns true, and once recordShow raises the count to 3 it stays false.
     */
    public boolean canShow() {
        if (mContext == null) {
            return false;
        }
        if (hasEverEnabled()) {
            return false;
        }
        int showCount = getShowCount();
        if (showCount >= MAX_SHOW_COUNT) {
            return false;
        }
        long lastShowTime = getLastShowTime();

        // At most one show per interval
        if (lastShowTime > 0) {
            long elapsed = System.currentTimeMillis() - lastShowTime;
            if (elapsed < MIN_INTERVAL_MS) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike AccioInquiryManager.init, a later call replaces the stored context.
     */
    public void init(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();
        }
    }

    /**
     * Once set, canShow returns false for good; nothing in this class clears the flag.
     */
    public void recordEverEnabled() {
        if (mContext == null) return;
        PreferenceHelper.putBoolean(
                mContext, SP_KEY_POPUP_EVER_ENABLED, true);
    }

    /**
     * Adds one to the count and stores the current time. AccioInquiryArrowPopup calls this on
     * every show.
     */
    public void recordShow() {
        if (mContext == null) return;
        int count = getShowCount();
        PreferenceHelper.putInt(
                mContext, SP_KEY_POPUP_SHOW_COUNT, count + 1);
        PreferenceHelper.putLong(
                mContext, SP_KEY_POPUP_LAST_SHOW_TIME, System.currentTimeMillis());
    }
}
