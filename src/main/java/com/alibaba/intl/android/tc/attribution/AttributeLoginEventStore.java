/*
 * Holds at most one pending login attribution record in TcPreferences as "savedAt|requestId", with
 * savedAt in epoch milliseconds. save keeps an unexpired record and returns it, or else writes a
 * new one. compareAndClear removes the record only while it still matches, and every access to the
 * key runs under LOCK.
 */
package com.alibaba.intl.android.tc.attribution;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.intl.android.tc.util.TcPreferences;

public final class AttributeLoginEventStore {
    private static final long MAXIMUM_AGE_MS = 0x1b7740L;
    /**
     * Java monitors are reentrant, so save can call peek while it already holds this lock.
     */
    private static final Object LOCK = new Object();

    private AttributeLoginEventStore() {
    }

    public static boolean compareAndClear(Context context, String storedValue) {
        if (context != null && !TextUtils.isEmpty(storedValue)) {
            synchronized(LOCK) {
                // Clearing only on an exact match keeps a record saved after the caller's peek
                // from being wiped; the empty string is what peek treats as no record.
                if (TextUtils.equals(TcPreferences.getString(context, "key_attribute_login_event"), storedValue)) {
                    TcPreferences.putString(context, "key_attribute_login_event", "");
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isExpired(String storedValue) {
        long savedTime = parseSavedAt(storedValue);
        long age = System.currentTimeMillis() - savedTime;
        // The record is expired when savedAt is missing or unparsable (-1), lies in the future, or
        // is over 30 minutes old: saved at 1000 and checked at 1801001 gives age 1800001, which is
        // expired.
        return savedTime <= 0L || age < 0L || age > 1800000L;
    }

    public static String parseRequestId(String storedValue) {
        if (TextUtils.isEmpty(storedValue)) {
            return null;
        } else {
            int separator = storedValue.indexOf(124);
            // 124 is '|'; "123|abc" gives "abc", while "|abc" and "123|" both give null.
            if (separator > 0 && separator < storedValue.length() - 1) {
                return storedValue.substring(separator + 1);
            } else {
                return null;
            }
        }
    }

    private static long parseSavedAt(String storedValue) {
        if (TextUtils.isEmpty(storedValue)) {
            return -1L;
        } else {
            int separator = storedValue.indexOf(124);
            if (separator <= 0) {
                return -1L;
            } else {
                try {
                    return Long.parseLong(storedValue.substring(0, separator));
                } catch (NumberFormatException e) {
                    return -1L;
                }
            }
        }
    }

    public static String peek(Context context) {
        if (context == null) {
            return null;
        } else {
            synchronized(LOCK) {
                String stored = TcPreferences.getString(context, "key_attribute_login_event");
                return TextUtils.isEmpty(stored) ? null : stored;
            }
        }
    }

    public static String save(Context context, String requestId) {
        if (context != null && !TextUtils.isEmpty(requestId)) {
            synchronized(LOCK) {
                String existing = peek(context);
                // An unexpired record wins, so the first requestId stays until it expires or is
                // cleared.
                if (existing != null && !isExpired(existing)) {
                    return existing;
                }

                long savedTime = System.currentTimeMillis();
                long previousSavedAt = parseSavedAt(existing);
                // Moving past the old savedAt makes the new text differ from the old one even
                // within the same millisecond, so a compareAndClear holding the old record cannot
                // clear this one.
                if (savedTime <= previousSavedAt) {
                    savedTime = previousSavedAt + 1L;
                }

                String pending = savedTime + "|" + requestId;
                TcPreferences.putString(context, "key_attribute_login_event", pending);
                return pending;
            }
        } else {
            return null;
        }
    }
}
