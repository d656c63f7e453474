/*
 * Wraps a fastjson message object made of a "type" string, an optional "version" string and a
 * "params" object, and gives typed reads of entries inside params. Either constructor sets root
 * and params once; every getter after that reads from those two objects and copies neither.
 */
package unnamed;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ActionMessage {
    public static final String KEY_TYPE = "type";
    public static final String KEY_PARAMS = "params";
    public static final String KEY_VERSION = "version";
    public final JSONObject root;
    public final JSONObject params;

    /**
     * Keeps the given object as root, so changes made through toJsonObject() or getParams() also
     * change the caller's object.
     */
    public ActionMessage(@NonNull JSONObject messageObject) {
        this.root = messageObject;
        this.params = messageObject.getJSONObject("params");
    }

    /**
     * The built root holds only "type" and "params", so getVersion() on such a message finds no
     * "version" key.
     */
    public ActionMessage(@NonNull String type, @Nullable JSONObject params) {
        JSONObject obj = new JSONObject(2);
        obj.put("type", type);
        obj.put("params", params);
        this.root = obj;
        this.params = params;
    }

    /**
     * Returns null when the key is empty, when there are no params, when the key is absent, or
     * when the read throws.
     */
    @Nullable
    public Object getValue(String key) {
        if (!TextUtils.isEmpty(key) && this.params != null) {
            try {
                return this.params.containsKey(key) ? this.params.get(key) : null;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    public String getType() {
        return this.root.getString("type");
    }

    @Nullable
    public Boolean getBoolean(String key) {
        // Delegates to JsonUtils with false passed as the default argument.
        return JsonUtils.getBoolean(this.params, key, false);
    }

    @NonNull
    public JSONObject toJsonObject() {
        return this.root;
    }

    public int getInt(String what) {
        // Delegates to JsonUtils with -1 passed as the default argument.
        return JsonUtils.getInt(this.params, what, -1);
    }

    public JSONArray getJsonArray(String what) {
        return JsonUtils.getJSONArray(this.params, what, null);
    }

    public JSONObject getJsonObject(String what) {
        return JsonUtils.getJSONObject(this.params, what, null);
    }

    public JSONObject getParams() {
        return this.params;
    }

    public String getString(String what) {
        return JsonUtils.getString(this.params, what, null);
    }

    public String getVersion() {
        return this.root.getString("version");
    }
}
