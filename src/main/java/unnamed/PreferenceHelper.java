/*
 * Wraps SPFactory-provided SharedPreferences in static methods that store primitives, strings, and
 * JSON-encoded string lists and maps. Values go either to a default file named after the app
 * package or to a file the caller names. Most calls first run initPackageName, which fixes
 * packageName once from a context. Default-file methods then use either getPrefs, which reuses one
 * weakly cached instance, or an InFile method given packageName as the file name. Every put,
 * remove and clear that writes ends in commit, and lists and maps are saved as JSONArray or
 * JSONObject text.
 */
package unnamed;

import android.alibaba.support.sp.SPFactory;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreferenceHelper {
    /**
     * Default returned by getLong2 and getLongFromFile for a missing key, so a stored -1 cannot be
     * told apart from absence.
     */
    public static final long INVALID_LONG = -1;
    /**
     * Default used by getInt2 for a missing key; a stored -1 reads the same as a missing entry.
     */
    public static final int INVALID_INT = -1;
    /**
     * Default file name; it stays empty until initPackageName copies the context's package name
     * into it and is not changed afterwards.
     */
    public static String packageName = "";
    /**
     * Weak handle to the default-file SharedPreferences, so getPrefs can reuse it until it is
     * collected or resetCache clears it.
     */
    public static WeakReference<SharedPreferences> cachedPrefs;

    public static void putBoolean(Context context, String name, boolean value) {
        // A null context falls back to the application context from SourcingBase, and the write is
        // dropped if that is also null.
        context = context == null ? SourcingBase.getInstance().getApplicationContext() : context;
        if (context == null) {
            return;
        }
        initPackageName(context);
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(name, value);
        commit(editor);
    }

    public static void putStringMap(Context context, String key, HashMap<String, String> stringMap) {

        // Stores the map as JSON object text under key in the default file; parseStringMap reads
        // it back.
        JSONObject jsonObject = new JSONObject(stringMap);
        String encodeString = jsonObject.toString();
        putString(context.getApplicationContext(), key, encodeString);

    }

    public static void putInt(Context context, String name, int value) {
        initPackageName(context);
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt(name, value);
        commit(editor);
    }

    public static void putIntInFile(Context context, String fileName, String name, int value) {
        initPackageName(context);
        // Writes straight to the named file and skips the cached default prefs; initPackageName
        // has no effect on this write.
        SharedPreferences.Editor editor = SPFactory.getInstance().getSharedPreferences(context, fileName, Context.MODE_PRIVATE).edit();
        editor.putInt(name, value);
        commit(editor);
    }

    public static void putStringLinkedList(Context context, String key, LinkedList<String> value) {

        // Saved as JSON array text, which getLinkedStringList parses back.
        JSONArray jsonArray = new JSONArray(value);
        String encodeString = jsonArray.toString();
        putString(context.getApplicationContext(), key, encodeString);
    }

    public static void putLong(Context context, String key, long value) {
        context = context == null ? SourcingBase.getInstance().getApplicationContext() : context;
        if (context == null) {
            return;
        }
        initPackageName(context);
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putLong(key, value);
        commit(editor);
    }

    public static void putLongInFile(Context context, String fileName, String key, long value) {
        context = context == null ? SourcingBase.getInstance().getApplicationContext() : context;
        if (context == null) {
            return;
        }
        initPackageName(context);
        SharedPreferences.Editor editor = SPFactory.getInstance().getSharedPreferences(context, fileName, Context.MODE_PRIVATE
        ).edit();
        editor.putLong(key, value);
        commit(editor);
    }


    public static void putString(Context context, String name, String value) {
        initPackageName(context);
        // The default file is addressed by name here rather than through getPrefs, so the weak
        // cache is not involved.
        putStringInFile(context.getApplicationContext(), packageName, name, value);
    }

    public static void putStringInFile(Context context, String fileName, String name, String value) {
        // With an empty file name there is no target file, so the write is skipped without any
        // error.
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        context = context == null ? SourcingBase.getInstance().getApplicationContext() : context;
        SharedPreferences.Editor editor = SPFactory.getInstance().getSharedPreferences(context, fileName, Context.MODE_PRIVATE
        ).edit();
        editor.putString(name, value);
        commit(editor);
    }

    public static void removeKey(Context context, String key) {
        initPackageName(context);
        removeKeyInFile(context.getApplicationContext(), packageName, key);
    }

    public static void removeKeyInFile(Context context, String fileName, String key) {
        SharedPreferences.Editor editor = SPFactory.getInstance().getSharedPreferences(context, fileName, Context.MODE_PRIVATE
        ).edit();
        editor.remove(key);
        commit(editor);
    }

    public static void resetCache() {
        // Makes the next getPrefs call ask SPFactory again instead of reusing the held instance.
        cachedPrefs = null;
    }

    public static void clearFile(Context context, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        SharedPreferences.Editor editor = SPFactory.getInstance().getSharedPreferences(context, fileName, Context.MODE_PRIVATE)
                .edit();
        editor.clear();
        commit(editor);
    }


    /**
     * apply writes in the background and reports no failure; a null editor, such as
     * getEditorForFile returns for an empty name, is ignored.
     */
    public static void commit(SharedPreferences.Editor editor) {
        if (null != editor) {
            editor.apply();
        }
    }

    public static SharedPreferences.Editor getEditor(@NonNull Context context) {
        initPackageName(context);

        return SPFactory.getInstance().getSharedPreferences(context, packageName, Context.MODE_PRIVATE).edit();
    }

    /**
     * Returns the default-file prefs and reuses the cached instance while it is alive, whatever
     * context is passed. It reads packageName without setting it, so callers run initPackageName
     * first.
     */
    public static SharedPreferences getPrefs(Context context) {
        SharedPreferences sp = null;

        if (cachedPrefs != null) {
            sp = cachedPrefs.get();
        }
        if (sp == null) {
            // Uses the two-argument SPFactory overload, unlike the other lookups, which pass
            // MODE_PRIVATE.
            sp = SPFactory.getInstance().getSharedPreferences(context, packageName);
            cachedPrefs = new WeakReference<>(sp);
        }

        return sp;
    }

    public static ArrayList<String> getStringList(Context context, String key) {
        initPackageName(context);
        return getStringListFromFile(context.getApplicationContext(), packageName, key);
    }

    public static ArrayList<String> getStringListFromFile(Context context, String fileName, String key) {
        ArrayList<String> arrayList = new ArrayList<>();
        if (TextUtils.isEmpty(fileName)) {
            return arrayList;
        }

        // Reads through getStringFromFile, so a missing key and a swallowed binder error both
        // arrive here as an empty string.
        String saveJsonValue = getStringFromFile(context.getApplicationContext(), fileName, key);

        if (TextUtils.isEmpty(saveJsonValue)) {
            // "{}" is object text, which the JSONArray constructor rejects, so an empty value ends
            // in the catch below and an empty list is returned.
            saveJsonValue = "{}";
        }
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(saveJsonValue);
        } catch (Exception e) {
            return arrayList;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            // optString yields a string for every element, so non-string elements come back in
            // their text form.
            String item = jsonArray.optString(i);
            arrayList.add(item);
        }

        return arrayList;
    }

    public static boolean getBooleanFromFile(Context context, String fileName, String key, boolean defaultValue) {
        initPackageName(context);
        SharedPreferences prefs = SPFactory.getInstance().getSharedPreferences(context, fileName, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultValue);
    }

    public static boolean getBoolean2(Context context, String key, boolean defaultValue) {
        initPackageName(context);
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    @Nullable
    public static SharedPreferences.Editor getEditorForFile(@NonNull Context context, String fileName) {

        // Callers must handle the null returned for an empty file name.
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        return SPFactory.getInstance().getSharedPreferences(context, fileName, Context
                .MODE_PRIVATE).edit();

    }

    public static HashMap<String, String> getStringMap(Context context, String key) {
        return parseStringMap(context, key);
    }

    public static HashMap<String, String> parseStringMap(Context context, String key) {
        HashMap<String, String> stringMap = new HashMap<String, String>();

        String saveJsonValue = getString2(context.getApplicationContext(), key);
        if (TextUtils.isEmpty(saveJsonValue)) {
            // A missing value becomes an empty object and so an empty map, and text that is not a
            // JSON object is caught and also gives an empty map.
            saveJsonValue = "{}";
        }
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(saveJsonValue);
        } catch (Exception e) {
            return stringMap;
        }

        Iterator it = jsonObj.keys();
        while (it.hasNext()) {
            String keyJson = (String) it.next();
            // Values are read with optString, so non-string JSON values are kept as their text.
            String valueJson = jsonObj.optString(keyJson);

            stringMap.put(keyJson, valueJson);
        }
        return stringMap;
    }

    public static int getInt2(Context context, String key) {
        return getIntWithDefault(context, key, INVALID_INT);
    }

    public static int getIntWithDefault(Context context, String key, int defaultValue) {

        initPackageName(context);

        return getPrefs(context).getInt(key, defaultValue);
    }

    public static int getIntFromFile(Context context, String fileName, String key, int defValue) {
        initPackageName(context);
        SharedPreferences pref = SPFactory.getInstance().getSharedPreferences(context, fileName, Context
                .MODE_PRIVATE);
        return pref.getInt(key, defValue);
    }

    public static LinkedList<String> getLinkedStringList(Context context, String key) {
        LinkedList<String> linkedList = new LinkedList<String>();

        String saveJsonValue = getString2(context.getApplicationContext(), key);

        if (TextUtils.isEmpty(saveJsonValue)) {
            // As in getStringListFromFile, JSONArray rejects the "{}" fallback, so a missing value
            // returns the empty list from the catch.
            saveJsonValue = "{}";
        }
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(saveJsonValue);
        } catch (Exception e) {
            return linkedList;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            String item = jsonArray.optString(i);
            linkedList.add(item);
        }

        return linkedList;
    }

    public static long getLong2(Context context, String key) {
        return getLongWithDefault(context, key, INVALID_LONG);
    }

    public static long getLongWithDefault(Context context, String key, long defaultValue) {
        initPackageName(context);
        return getPrefs(context).getLong(key, defaultValue);
    }

    /**
     * long type   NOT_FOUND = -1
     *
     * @param context  context
     * @param fileName filename
     * @param key      key
     * @return long value or -1
     */
    public static long getLongFromFile(Context context, String fileName, String key) {
        initPackageName(context);
        SharedPreferences pref = SPFactory.getInstance().getSharedPreferences(context, fileName, Context.MODE_PRIVATE);
        return pref.getLong(key, INVALID_LONG);
    }

    /**
     * Forwards to getString2; the other plain-named overloads in this class forward in the same
     * way and add no behaviour.
     */
    public static String getString(Context context, String key) {
        return getString2(context, key);
    }

    public static String getString(Context context, String fileName, String key) {
        return getStringFromFile(context, fileName, key);
    }

    @Nullable
    public static SharedPreferences.Editor getEditor(@NonNull Context context, String fileName) {
        return getEditorForFile(context, fileName);
    }

    public static String getString2(Context context, String key) {

        initPackageName(context);
        Context applicationContext = context.getApplicationContext();
        // If no application context is available, the given context is used as is.
        if (applicationContext == null) {
            applicationContext = context;
        }
        return getStringFromFile(applicationContext, packageName, key);
    }

    public static String getStringFromFile(Context context, String fileName, String key) {
        // An empty file name returns an empty string, the same value as a missing key.
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }

        try {
            SharedPreferences prefs = SPFactory.getInstance().getSharedPreferences(context, fileName, Context.MODE_PRIVATE);
            return prefs.getString(key, "");
        } catch (Throwable dx) {
            RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
            if (dx instanceof DeadObjectException || dx instanceof RemoteException || dx instanceof AbstractMethodError) {
                if (runtimeContext.isDebug() || runtimeContext.isHttpsHook() || runtimeContext.isMonkeyEnable()) {
                    throw dx;
                }
                return "";
            }
            throw dx;
        }

    }

    /**
     * Pairs initPackageName with getPrefs, so the cached default prefs are looked up with
     * packageName set.
     */
    public static SharedPreferences getPrefsChecked(Context context) {
        initPackageName(context);
        return getPrefs(context);
    }

    public static void initPackageName(Context context) {
        // Only the first call that finds packageName empty sets it; later calls keep it even when
        // they pass a context from another package. A null context falls back to the SourcingBase
        // application context.
        if (!TextUtils.isEmpty(packageName)) {
            return;
        }
        context = context == null ? SourcingBase.getInstance().getApplicationContext() : context;
        packageName = context.getPackageName();
    }

    public static void putStringListInFile(Context context, String fileName, String key, ArrayList<String> value) {
        // Skipped for an empty file name before any JSON encoding is done.
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        JSONArray jsonArray = new JSONArray(value);
        String encodeString = jsonArray.toString();
        putStringInFile(context.getApplicationContext(), fileName, key, encodeString);
    }

    public static void putStringList(Context context, String key, ArrayList<String> value) {
        initPackageName(context);
        // Stores the list as JSON array text in the default file; getStringList reads it back.
        putStringListInFile(context.getApplicationContext(), packageName, key, value);
    }

    public static void putBooleanInFile(Context context, String fileName, String name, boolean value) {
        // Same null-context fallback as putBoolean: the SourcingBase application context is used,
        // or the write is dropped.
        context = context == null ? SourcingBase.getInstance().getApplicationContext() : context;
        if (context == null) {
            return;
        }
        initPackageName(context);
        SharedPreferences.Editor editor = SPFactory.getInstance().getSharedPreferences(context, fileName, Context.MODE_PRIVATE
        ).edit();
        editor.putBoolean(name, value);
        commit(editor);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getBoolean2(context, key, defaultValue);
    }

    public static long getLong(Context context, String key) {
        return getLong2(context, key);
    }

    public static long getLong(Context context, String fileName, String key) {
        return getLongFromFile(context, fileName, key);
    }

    public static void putLong(Context context, String fileName, String key, long value) {
        putLongInFile(context, fileName, key, value);
    }

    public static boolean getBoolean(Context context, String fileName, String key, boolean defaultValue) {
        return getBooleanFromFile(context, fileName, key, defaultValue);
    }

    public static int getInt(Context context, String fileName, String key, int defaultValue) {
        return getIntFromFile(context, fileName, key, defaultValue);
    }

    public static void putString(Context context, String fileName, String key, String value) {
        putStringInFile(context, fileName, key, value);
    }
}
