/*
 * Stores the preload and start-request control settings in one preference file and reads them back
 * with defaults. Getters read through PreferenceHelper on each call. Setters write into one shared
 * SharedPreferences.Editor, which getEditor creates on first use. Values from setters are only
 * staged until apply() is called, so a batch of setters should be followed by a single apply().
 * The two list values are stored as JSON array strings and parsed into a new CopyOnWriteArrayList
 * on every read.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public class PreloadConfigPrefs {

    public static final String PREF_NAME = "sp_dinamic_preload_control_config";
    public static final String KEY_VERSION = "version";
    public static final String KEY_MAX_DOWNLOAD_COUNT = "maxDownloadCount";
    public static final String KEY_DOWNLOAD_INTERVAL = "downloadIntervalMillTime";
    public static final String KEY_DOWNLOAD_START_DELAY = "downloadStartDelayMillTime";
    public static final String KEY_DISABLE = "disable";
    public static final String KEY_BIZ_BLACK_LIST = "bizBlackList";
    /**
     * Created lazily by getInstance with double-checked locking on the class.
     */
    public static PreloadConfigPrefs instance;
    public static final String KEY_START_REQ_DISABLE = "start_req_disable";
    public static final String KEY_START_REQ_TASK_WHITE_LIST = "start_req_task_white_list";
    public static final String KEY_START_REQ_DELAY = "start_req_delay_mill_time";
    public static final String KEY_START_REQ_INTERVAL = "start_req_interval_mill_time";
    public static final String KEY_START_REQ_MAX_CONSUME = "start_req_max_consume_count";

    /**
     * Kept after apply(), so later setters go on staging into the same editor.
     */
    public SharedPreferences.Editor editor = null;

    public static PreloadConfigPrefs getInstance() {
        if (instance == null) {
            synchronized (PreloadConfigPrefs.class) {
                if (instance == null) {
                    instance = new PreloadConfigPrefs();
                }
            }
        }
        return instance;
    }

    public void setStartReqMaxConsumeCount(int startReqMaxConsumeCount) {
        try {
            // Any failure while getting the editor or staging the value is swallowed, as in every
            // setter here.
            getEditor().putInt(KEY_START_REQ_MAX_CONSUME, startReqMaxConsumeCount);
        } catch (Exception e) {
        }
    }

    public void setStartReqTaskWhiteList(String startReqTaskWhiteList) {
        try {
            getEditor().putString(KEY_START_REQ_TASK_WHITE_LIST, startReqTaskWhiteList);
        } catch (Exception e) {
        }
    }

    public void apply() {
        // Does nothing if no setter has run yet. SharedPreferences apply() updates memory at once
        // and writes to disk in the background.
        if (editor != null) {
            editor.apply();
        }
    }

    public CopyOnWriteArrayList<String> getBizBlackList() {
        // Returns null if the stored string is not a valid JSON array.
        return parseBizBlackList(PreferenceHelper.getStringFromFile(getContext(), PREF_NAME, KEY_BIZ_BLACK_LIST));
    }

    public String getVersion() {
        return PreferenceHelper.getStringFromFile(getContext(), PREF_NAME, KEY_VERSION);
    }

    /**
     * All reads, and the editor, use the application context taken from SourcingBase.
     */
    public final Context getContext() {
        return SourcingBase.getInstance().getApplicationContext();
    }

    public int getDownloadIntervalMillTime() {
        // Falls back to 5000 when nothing is stored; the start-delay getter below falls back to
        // 30000.
        return PreferenceHelper.getIntFromFile(getContext(), PREF_NAME, KEY_DOWNLOAD_INTERVAL, 5000);
    }

    public int getDownloadStartDelayMillTime() {
        return PreferenceHelper.getIntFromFile(getContext(), PREF_NAME, KEY_DOWNLOAD_START_DELAY, 30000);
    }

    public final SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = PreferenceHelper.getEditorForFile(getContext(), PREF_NAME);
        }
        return editor;
    }

    public int getMaxDownloadCount() {
        // Falls back to 1, as the start-request consume count does.
        return PreferenceHelper.getIntFromFile(getContext(), PREF_NAME, KEY_MAX_DOWNLOAD_COUNT, 1);
    }

    public int getStartReqDelayMillTime() {
        // Falls back to 14000, and the start-request interval below falls back to 700.
        return PreferenceHelper.getIntFromFile(getContext(), PREF_NAME, KEY_START_REQ_DELAY, 14000);
    }

    public int getStartReqIntervalMillTime() {
        return PreferenceHelper.getIntFromFile(getContext(), PREF_NAME, KEY_START_REQ_INTERVAL, 700);
    }

    public int getStartReqMaxConsumeCount() {
        return PreferenceHelper.getIntFromFile(getContext(), PREF_NAME, KEY_START_REQ_MAX_CONSUME, 1);
    }

    public CopyOnWriteArrayList<String> getStartReqTaskWhiteList() {
        return parseTaskWhiteList(PreferenceHelper.getStringFromFile(getContext(), PREF_NAME, KEY_START_REQ_TASK_WHITE_LIST));
    }

    public boolean isDisable() {
        // Both disable flags read false until a true value is stored.
        return PreferenceHelper.getBooleanFromFile(getContext(), PREF_NAME, KEY_DISABLE, false);
    }

    public boolean isStartReqDisable() {
        return PreferenceHelper.getBooleanFromFile(getContext(), PREF_NAME, KEY_START_REQ_DISABLE, false);
    }

    public CopyOnWriteArrayList<String> parseBizBlackList(String str) {
        // A missing or empty value is parsed as an empty array, giving an empty list rather than
        // null; null is returned only when parsing fails.
        if (TextUtils.isEmpty(str)) {
            str = "[]";
        }
        try {
            CopyOnWriteArrayList<String> list = new CopyOnWriteArrayList<String>();
            JSONArray jsonArray = new JSONArray(str);
            for (int i = 0; i < jsonArray.length(); i++) {
                String string = jsonArray.getString(i);
                // Blank entries are skipped, so ["a","","b"] gives [a, b].
                if (!TextUtils.isEmpty(string)) {
                    list.add(string);
                }
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    public CopyOnWriteArrayList<String> parseTaskWhiteList(String str) {
        if (TextUtils.isEmpty(str)) {
            // Unlike the black list, an empty value falls back to a built-in two-entry list;
            // Android's org.json accepts the single quotes it uses.
            str = "['elf_data_request_ads','request_ifm_seller']";
        }
        try {
            CopyOnWriteArrayList<String> list = new CopyOnWriteArrayList<String>();
            JSONArray jsonArray = new JSONArray(str);
            for (int i = 0; i < jsonArray.length(); i++) {
                String string = jsonArray.getString(i);
                if (!TextUtils.isEmpty(string)) {
                    list.add(string);
                }
            }
            return list;
        } catch (Exception e) {
            // A malformed stored string yields null, so callers of getStartReqTaskWhiteList must
            // handle null.
            return null;
        }
    }

    /**
     * Expects a JSON array string and stores it as given, so a malformed value shows up only
     * later, as null from getBizBlackList.
     */
    public void setBizBlackList(String str) {
        try {
            getEditor().putString(KEY_BIZ_BLACK_LIST, str);
        } catch (Exception e) {
        }
    }

    public void setVersion(String str) {
        try {
            getEditor().putString(KEY_VERSION, str);
        } catch (Exception e) {
        }
    }

    public void setDownloadIntervalMillTime(int i) {
        try {
            getEditor().putInt(KEY_DOWNLOAD_INTERVAL, i);
        } catch (Exception e) {
        }
    }

    public void setDownloadStartDelayMillTime(int i) {
        try {
            getEditor().putInt(KEY_DOWNLOAD_START_DELAY, i);
        } catch (Exception e) {
        }
    }

    public void setDisable(boolean z) {
        try {
            getEditor().putBoolean(KEY_DISABLE, z);
        } catch (Exception e) {
        }
    }

    public void setMaxDownloadCount(int i) {
        try {
            getEditor().putInt(KEY_MAX_DOWNLOAD_COUNT, i);
        } catch (Exception e) {
        }
    }

    public void setStartReqDelayMillTime(int i) {
        try {
            getEditor().putInt(KEY_START_REQ_DELAY, i);
        } catch (Exception e) {
        }
    }

    public void setStartReqDisable(boolean z) {
        try {
            getEditor().putBoolean(KEY_START_REQ_DISABLE, z);
        } catch (Exception e) {
        }
    }

    public void setStartReqIntervalMillTime(int i) {
        try {
            getEditor().putInt(KEY_START_REQ_INTERVAL, i);
        } catch (Exception e) {
        }
    }
}
