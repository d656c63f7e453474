/*
 * Getters read the preferences file directly, so a staged value is not visible to them until
 * commit() applies it. Every setter writes into one shared editor, created on first use by
 * pending() and dropped by commit(), so all changes made between two commits are written in one
 * apply. Defaults differ per switch: auto reply, free limit and IM inquiry default to true, global
 * supplier and 1688 inquiry to false, and the version to null.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.android.sourcingbase.SourcingBase;

/**
 * Keeps the inquiry switches (AccioInquirySwitch) across launches. Setters stage a change;
 * commit() writes the staged changes together.
 */
public class ConfigStore {

    private static final String FILE = "accio_inquiry_config";
    private static final String KEY_VERSION = "configVersion";
    private static final String KEY_AUTO_REPLY = "allowAutoReply";
    private static final String KEY_GLOBAL_SUPPLIER = "allowGlobalSupplier";
    private static final String KEY_SHOW_FREE_LIMIT = "showFreeLimit";
    private static final String KEY_IM_INQUIRY = "allowImInquiry";
    private static final String KEY_1688_INQUIRY = "allow1688Inquiry";

    private static final ConfigStore INSTANCE = new ConfigStore();

    /**
     * Null while nothing is staged; only touched under the instance lock in pending() and
     * commit().
     */
    private SharedPreferences.Editor mPending;

    public static ConfigStore getInstance() {
        return INSTANCE;
    }

    /**
     * Fetched on each call from the application context, so the store needs no setup before first
     * use.
     */
    private SharedPreferences prefs() {
        return SourcingBase.getInstance().getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private synchronized SharedPreferences.Editor pending() {
        // Reusing one editor is what groups the setters' changes; the lock keeps two threads from
        // each creating an editor and losing the other's changes.
        if (mPending == null) {
            mPending = prefs().edit();
        }
        return mPending;
    }

    public String getConfigVersion() {
        return prefs().getString(KEY_VERSION, null);
    }

    public void setConfigVersion(String version) {
        pending().putString(KEY_VERSION, version);
    }

    public boolean isAllowAutoReply() {
        return prefs().getBoolean(KEY_AUTO_REPLY, true);
    }

    public void setAllowAutoReply(boolean allow) {
        pending().putBoolean(KEY_AUTO_REPLY, allow);
    }

    public boolean isAllowGlobalSupplier() {
        return prefs().getBoolean(KEY_GLOBAL_SUPPLIER, false);
    }

    public void setAllowGlobalSupplier(boolean allow) {
        pending().putBoolean(KEY_GLOBAL_SUPPLIER, allow);
    }

    public boolean isShowFreeLimit() {
        return prefs().getBoolean(KEY_SHOW_FREE_LIMIT, true);
    }

    public void setShowFreeLimit(boolean show) {
        pending().putBoolean(KEY_SHOW_FREE_LIMIT, show);
    }

    public boolean isAllowImInquiry() {
        return prefs().getBoolean(KEY_IM_INQUIRY, true);
    }

    public void setAllowImInquiry(boolean allow) {
        pending().putBoolean(KEY_IM_INQUIRY, allow);
    }

    public boolean isAllow1688Inquiry() {
        return prefs().getBoolean(KEY_1688_INQUIRY, false);
    }

    public void setAllow1688Inquiry(boolean allow) {
        pending().putBoolean(KEY_1688_INQUIRY, allow);
    }

    public synchronized void commit() {
        if (mPending != null) {
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so getters see the new values as soon as commit() returns.
            mPending.apply();
            // Clearing the editor makes the next setter start a new batch; a second commit() with
            // nothing staged does nothing.
            mPending = null;
        }
    }
}
