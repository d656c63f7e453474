package com.alibaba.intl.android.tc.attribution;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.intl.android.tc.debug.TcLog;
import com.alibaba.intl.android.tc.util.TcPreferences;

/**
 * We persist fallback attribution record using a wrapper including saving time with format:
 *
 * <pre>value = "[savedAt]|[srcRecord]"</pre>
 *
 */
public final class FallbackAttrSrcStore {
    /**
     * Guards the single "key_fallback_attribute_src" value across save, peek and compareAndClear.
     */
    private static final Object LOCK = new Object();

    private FallbackAttrSrcStore() {
    }

    /**
     * Clears the persisted fallback record only when the current value still equals the given one.
     *
     * @return true if the value was cleared, false if no-op
     */
    public static boolean compareAndClear(Context context, String startVal) {
        if (context == null || TextUtils.isEmpty(startVal)) {
            return false;
        }
        synchronized (LOCK) {
            String current = TcPreferences.getString(context, "key_fallback_attribute_src");
            // Any save after the caller's peek changes the timestamp prefix, so a stale startVal
            // is rejected here rather than clearing the newer record.
            if (!TextUtils.equals(current, startVal)) {
                TcLog.d("skip clear: fallback record changed");
                return false;
            }
            // An empty string stands for no record: peek then returns null and parseSavedAt
            // returns -1.
            TcPreferences.putString(context, "key_fallback_attribute_src", "");
        }
        return true;
    }

    /**
     * Returns the index of the separator in the persisted value,
     * or -1 if it is missing or at either end.
     */
    private static int indexOfSeparator(String value) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        // Only the first '|' splits the value, so the src record may contain '|'.
        int separator = value.indexOf("|");
        // Rejects values such as "|abc" or "123|". parseSrc therefore never returns an empty
        // string.
        if (separator <= 0 || separator == value.length() - 1) {
            return -1;
        }
        return separator;
    }

    /**
     * Parses the saved timestamp (ms) from the persisted value.
     *
     * @return saved timestamp in ms, or -1 if the format is invalid.
     */
    public static long parseSavedAt(String value) {
        int separator = indexOfSeparator(value);
        if (separator < 0) {
            return -1L;
        }
        try {
            return Long.parseLong(value.substring(0, separator));
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    /**
     * Parses the source record from the persisted value.
     *
     * @return src record, or null if the format is invalid.
     */
    public static String parseSrc(String value) {
        int separator = indexOfSeparator(value);
        if (separator < 0) {
            return null;
        }
        return value.substring(separator + 1);
    }

    /**
     * Returns the persisted fallback record, or null if nothing has been saved.
     */
    public static String peek(Context context) {
        if (context == null) {
            return null;
        }
        synchronized (LOCK) {
            String val = TcPreferences.getString(context, "key_fallback_attribute_src");
            return TextUtils.isEmpty(val) ? null : val;
        }
    }

    /**
     * Persists the fallback attribution record together with current timestamp.
     *
     * @param context  Context
     * @param srcRecord the fallback attribution record
     * @return record written
     */
    public static String save(Context context, String srcRecord) {
        if (context == null || TextUtils.isEmpty(srcRecord)) {
            return null;
        }
        synchronized (LOCK) {
            String current = TcPreferences.getString(context, "key_fallback_attribute_src");
            // A missing or malformed current value gives -1, so the clock time is used unchanged.
            long lastSaveMillis = parseSavedAt(current);
            long currentTime = System.currentTimeMillis();
            // in case of the same timestamp, record always use the latest one
            long recordSaveMillis = lastSaveMillis >= currentTime ? lastSaveMillis + 1 : currentTime;
            String saveVal = recordSaveMillis + "|" + srcRecord;
            TcPreferences.putString(context, "key_fallback_attribute_src", saveVal);
            return saveVal;
        }
    }
}
