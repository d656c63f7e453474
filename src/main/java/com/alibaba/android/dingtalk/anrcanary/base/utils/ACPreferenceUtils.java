/*
 * Wraps Android SharedPreferences so callers can read and write typed values by key, optionally
 * naming a preference file. Every accessor opens its file through getSharedPreferences(Context,
 * String). That method falls back to the application context from ACUtils and to the default file
 * name when none is given, and returns null if either step fails. Readers then return the caller's
 * default and writers do nothing. The set* family always writes asynchronously with apply, while
 * the commit* family writes synchronously with commit unless it runs on the main thread.
 */
package com.alibaba.android.dingtalk.anrcanary.base.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.android.dingtalk.anrcanary.base.log.ACLog;

import java.util.Set;

public class ACPreferenceUtils {

    /**
     * File name used whenever a caller passes a null or empty preference name, so every key-only
     * overload shares this one file.
     */
    private static final String PREF_NAME_DEFAULT = "ACPrefUtils";

    /**
     * Key-only overloads like this one pass a null preference name, which
     * getSharedPreferences(Context, String) turns into PREF_NAME_DEFAULT.
     */
    public static void commitBoolean(String key, boolean value) {
        commitBoolean(null, key, value);
    }

    public static void commitFloat(String key, float value) {
        commitFloat(null, key, value);
    }

    public static void commitInt(String key, int value) {
        commitInt(null, key, value);
    }

    public static void commitLong(String key, long value) {
        commitLong(null, key, value);
    }

    public static void commitRemoveAll() {
        commitRemoveAll(null);
    }

    public static void commitString(String key, String value) {
        commitString(null, key, value);
    }

    /**
     * String sets have no named-file variant, so this method and setStringSet always use the
     * default file.
     */
    public static void commitStringSet(String key, Set<String> values) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(key, values);
        // On the main thread the write is queued with apply so the UI thread does not block on
        // disk. On any other thread commit writes synchronously, so the value is stored when the
        // method returns.
        if (ACUtils.isMainThread()) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public static boolean contains(String key) {
        return contains(null, key);
    }

    /**
     * The default getters fall back to false, 0.0f, 0, 0L or an empty string when the key is
     * missing or the preferences cannot be opened.
     */
    public static boolean getBoolean(String key) {
        return getBoolean((String) null, key, false);
    }

    public static float getFloat(String key) {
        return getFloat((String) null, key, 0.0f);
    }

    public static int getInt(String key) {
        return getInt((String) null, key, 0);
    }

    public static long getLong(String key) {
        return getLong((String) null, key, 0L);
    }

    /**
     * May return null when no context is available or opening the file fails, so callers must
     * check.
     */
    public static SharedPreferences getSharedPreferences() {
        return getSharedPreferences((Context) null, (String) null);
    }

    public static String getString(String key) {
        return getString((String) null, key, "");
    }

    /**
     * defaultVal is returned both when the key is absent and when the preferences cannot be
     * opened.
     */
    public static Set<String> getStringSet(String key, Set<String> defaultVal) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) {
            return defaultVal;
        }
        return prefs.getStringSet(key, defaultVal);
    }

    public static void removeAll() {
        removeAll(null);
    }

    public static void removeData(String key) {
        removeData((String) null, key);
    }

    public static void setBoolean(String key, boolean val) {
        setBoolean((String) null, key, val);
    }

    public static void setFloat(String key, float val) {
        setFloat((String) null, key, val);
    }

    public static void setInt(String key, int val) {
        setInt((String) null, key, val);
    }

    public static void setLong(String key, long val) {
        setLong((String) null, key, val);
    }

    public static void setString(String key, String val) {
        setString((String) null, key, val);
    }

    /**
     * Unlike commitStringSet this always uses apply, even off the main thread, so the write may
     * not be on disk when it returns.
     */
    public static void setStringSet(String key, Set<String> values) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(key, values);
        editor.apply();
    }

    public static void commitBoolean(String prefName, String key, boolean value) {
        final SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        if (ACUtils.isMainThread()) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public static void commitFloat(String prefName, String key, float value) {
        final SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        if (ACUtils.isMainThread()) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public static void commitInt(String prefName, String key, int value) {
        final SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        if (ACUtils.isMainThread()) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public static void commitLong(String prefName, String key, long value) {
        final SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        if (ACUtils.isMainThread()) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Always clears with a synchronous commit, even on the main thread, unlike the other commit*
     * methods, which switch to apply there.
     */
    public static void commitRemoveAll(String prefName) {
        final SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            return;
        }
        prefs.edit().clear().commit();
    }

    public static void commitString(String prefName, String key, String value) {
        final SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        if (ACUtils.isMainThread()) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Returns false both for an absent key and for preferences that could not be opened, so the
     * two cases cannot be told apart.
     */
    public static boolean contains(String prefName, String key) {
        final SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            return false;
        }
        return prefs.contains(key);
    }

    /**
     * The second parameter's type separates this key-and-default form from getBoolean(prefName,
     * key). The same holds for the int, long and float pairs.
     */
    public static boolean getBoolean(String key, boolean defVal) {
        return getBoolean((String) null, key, defVal);
    }

    /**
     * The int default is widened to float, so getFloat("k", 3) returns 3.0f when "k" is missing.
     */
    public static float getFloat(String key, int defVal) {
        return getFloat((String) null, key, defVal);
    }

    public static int getInt(String key, int defVal) {
        return getInt((String) null, key, defVal);
    }

    public static long getLong(String key, long defVal) {
        return getLong((String) null, key, defVal);
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return getSharedPreferences(context, null);
    }

    /**
     * Both parameters are Strings, so getString(a, b) always means key a with default b in the
     * default file. A named file needs the three-argument getString.
     */
    public static String getString(String key, String defVal) {
        return getString((String) null, key, defVal);
    }

    /**
     * Clears the whole file with apply, so the removal is queued rather than finished on return.
     * commitRemoveAll is the synchronous counterpart.
     */
    public static void removeAll(String prefName) {
        final SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            return;
        }
        prefs.edit().clear().apply();
    }

    /**
     * Removing an absent key leaves the file's contents unchanged, and the edit is still applied
     * asynchronously.
     */
    public static void removeData(String prefName, String key) {
        final SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            return;
        }
        prefs.edit().remove(key).apply();
    }

    /**
     * The named-file setters always apply asynchronously, whatever the thread. Use commitBoolean
     * and its siblings when the caller needs the write stored before continuing.
     */
    public static void setBoolean(String prefName, String key, boolean val) {
        final SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, val);
        editor.apply();
    }

    public static void setFloat(String prefName, String key, float val) {
        final SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, val);
        editor.apply();
    }

    public static void setInt(String prefName, String key, int val) {
        final SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, val);
        editor.apply();
    }

    public static void setLong(String prefName, String key, long val) {
        final SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, val);
        editor.apply();
    }

    public static void setString(String prefName, String key, String val) {
        final SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        editor.apply();
    }

    public static boolean getBoolean(String prefName, String key) {
        return getBoolean(prefName, key, false);
    }

    public static float getFloat(String prefName, String key) {
        return getFloat(prefName, key, 0.0f);
    }

    public static int getInt(String prefName, String key) {
        return getInt(prefName, key, 0);
    }

    /**
     * The literal 0 is widened to 0L for the long overload.
     */
    public static long getLong(String prefName, String key) {
        return getLong(prefName, key, 0);
    }

    public static SharedPreferences getSharedPreferences(String prefName) {
        return getSharedPreferences((Context) null, prefName);
    }

    /**
     * A null or empty prefName selects the default file here as well, because getSharedPreferences
     * maps it to PREF_NAME_DEFAULT.
     */
    public static String getString(String prefName, String key, String defVal) {
        SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            return defVal;
        }
        return prefs.getString(key, defVal);
    }

    public static boolean getBoolean(String prefName, String key, boolean defVal) {
        SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            return defVal;
        }
        return prefs.getBoolean(key, defVal);
    }

    public static float getFloat(String prefName, String key, float defVal) {
        SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            return defVal;
        }
        return prefs.getFloat(key, defVal);
    }

    public static int getInt(String prefName, String key, int defVal) {
        SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            return defVal;
        }
        return prefs.getInt(key, defVal);
    }

    public static long getLong(String prefName, String key, long defVal) {
        SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            return defVal;
        }
        return prefs.getLong(key, defVal);
    }

    /**
     * Every other method in the class reaches its file through this resolver. Both context and
     * name may be null.
     */
    public static SharedPreferences getSharedPreferences(Context context, String name) {
        // An explicit context wins. Otherwise the application context from ACUtils is used, and if
        // that is null too, no preferences can be opened.
        Context ctx = context != null ? context : ACUtils.getApplicationContext();
        if (ctx == null) {
            return null;
        }
        // TextUtils.isEmpty treats both null and "" as empty, so setInt(null, "k", 1) and
        // setInt("", "k", 1) write to the same default file.
        String prefName = TextUtils.isEmpty(name) ? PREF_NAME_DEFAULT : name;

        SharedPreferences prefs;
        // Any Throwable from opening the file is caught and logged, and null is returned. Every
        // caller then takes its default or no-op path instead of propagating the error.
        try {
            prefs = ctx.getSharedPreferences(prefName,
                                             Context.MODE_PRIVATE);
        } catch (Throwable e) {
            ACLog.e(e.getLocalizedMessage(), e);
            return null;
        }

        return prefs;
    }
}
