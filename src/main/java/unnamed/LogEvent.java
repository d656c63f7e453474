/*
 * Holds one structured log record and renders it as a hand-assembled JSON string. LogEventBuilder
 * collects fields and appends parameters into a StringBuilder that opens with '{' and leaves a
 * comma after each pair; build() closes it and the constructor copies the fields, so every
 * parameter must be added before build(). toJson writes the fixed fields plus that parameter text,
 * and report hands the event to EventCenter.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class LogEvent {

    public String event = "";
    public String id = "";
    public String parentId = "";
    public long time = 0;
    public String errorCode = "";
    public String errorMsg = "";
    public StringBuilder ext;

    public int level;
    public String module;


    public LogEvent(LogEventBuilder builder) {
        module = builder.module;
        level = builder.level;
        event = builder.event;
        id = builder.id;
        // parentId takes the builder's ext value set through setExt; the builder has no field of
        // that name.
        parentId = builder.ext;
        time = builder.time;
        errorCode = builder.errorCode;
        errorMsg = builder.errorMsg;
        // The event shares the builder's StringBuilder rather than a copy, so anything appended to
        // the builder later shows up in ext.
        ext = builder.params;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getEvent() {
        return event;
    }

    public String getExt() {
        return ext.toString();
    }

    public int getLevel() {
        return level;
    }

    public String getModule() {
        return module;
    }

    public String getParentId() {
        return parentId;
    }

    public long getTime() {
        return time;
    }

    public String getId() {
        return id;
    }

    public static void appendStringField(StringBuilder sb, String key, String value) {
        appendStringPair(sb, key, value);
    }

    public static void appendObjectField(StringBuilder sb, String key, Object object) {
        appendObjectPair(sb, key, object);
    }

    /**
     * Writes "key":"value" plus a trailing comma the caller must strip; key and value go in
     * unescaped, and a null value becomes the text null inside quotes.
     */
    public static void appendStringPair(StringBuilder sb, String key, String value) {
        sb.append("\"");
        sb.append(key);
        sb.append("\"");
        sb.append(":");

        sb.append("\"");
        sb.append(value);
        sb.append("\"");

        sb.append(",");
    }

    /**
     * Same shape as appendStringPair but unquoted, so object.toString() must already be JSON text;
     * a null object throws NullPointerException.
     */
    public static void appendObjectPair(StringBuilder sb, String key, Object object) {
        sb.append("\"");
        sb.append(key);
        sb.append("\"");
        sb.append(":");

        sb.append(object.toString());

        sb.append(",");
    }


    /**
     * Maps the android.util.Log priority constants to names; any other value, including the
     * builder's default 0, gives "UNKNOWN".
     */
    public final String levelName(int level) {
        switch (level) {
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ERROR:
                return "ERROR";
            case Log.VERBOSE:
                return "VERBOSE";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Always writes level, module, event, parentId and time (quoted), and id, errorCode and
     * errorMsg only when non-empty; e.g. WARN, module "m", event "e" and no parameters give
     * {"level":"WARN","module":"m","event":"e","parentId":"","time":"0","ext":{}}.
     */
    public String toJson() {
        StringBuilder json = new StringBuilder();
        json.append("{");
        appendStringPair(json, "level", levelName(level));
        // A module never set stays null and is written as "null" in quotes.
        appendStringPair(json, "module", module);
        appendStringPair(json, "event", event);
        if (!TextUtils.isEmpty(id)) {
            appendStringPair(json, "id", id);
        }
        appendStringPair(json, "parentId", parentId);
        appendStringPair(json, "time", time + "");
        if (!TextUtils.isEmpty(errorCode)) {
            appendStringPair(json, "errorCode", errorCode);
        }
        if (!TextUtils.isEmpty(errorMsg)) {
            appendStringPair(json, "errorMsg", errorMsg);
        }
        if (null != ext) {
            appendObjectPair(json, "ext", ext.toString());
        }
        // Drop the trailing comma before closing the object.
        String logJsonString = json.substring(0, json.length() - 1);
        logJsonString += "}";
        return logJsonString;
    }

    public void report() {
        EventCenter.getInstance().post(this);
    }

    public static class LogEventBuilder {
        public String event = "";
        public String id = "";
        public long time = 0;
        public String errorCode = "";
        public String errorMsg = "";
        public StringBuilder params = new StringBuilder("{");
        public String module;
        public int level;
        public String ext = "";

        public LogEventBuilder() {
        }

        /**
         * Skips an empty key or value; a value starting with '{' or '[' goes in raw as JSON,
         * anything else quoted, e.g. ("n","5") adds "n":"5",.
         */
        public LogEventBuilder addParam(String key, String value) {
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                return this;
            }
            if (value.startsWith("{") || value.startsWith("[")) {
                LogEvent.appendObjectField(params, key, value);
            } else {
                LogEvent.appendStringField(params, key, value);
            }
            return this;
        }

        /**
         * Nests the map as one object under key, e.g. ("u", {a:"1", b:""}) adds "u":{"a":"1"},; a
         * map with no kept entry adds nothing.
         */
        public LogEventBuilder addParams(String key, Map<String, String> attributes) {
            if (attributes == null) {
                return this;
            }
            StringBuilder sb = new StringBuilder("{");
            Iterator<Map.Entry<String, String>> iter = attributes.entrySet().iterator();
            Map.Entry<String, String> entry;
            while (iter.hasNext()) {
                entry = iter.next();
                String eventKey = entry.getKey();
                String eventValue = entry.getValue();
                // The emptiness test is on the outer key, so an empty key drops every entry; entry
                // keys themselves are not checked, only values.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(eventValue)) {
                    LogEvent.appendStringField(sb, eventKey, eventValue);
                }
            }
            if (sb.length() > 1) {
                sb.setLength(sb.length() - 1);
                sb.append("}");
                LogEvent.appendObjectField(params, key, sb.toString());
            }
            return this;
        }

        public LogEventBuilder addJson(String key, JSONObject json) {
            if (TextUtils.isEmpty(key) || json == null) {
                return this;
            }
            // The JSONObject's own toString output is inserted as the raw value.
            LogEvent.appendObjectField(params, key, json);
            return this;
        }

        public LogEvent build() {
            // Drop the trailing comma, if any parameter was added.
            if (params.length() > 1) {
                params.setLength(params.length() - 1);
            }
            params.append("}");
            return new LogEvent(this);
        }

        public LogEventBuilder setErrorCode(String errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public LogEventBuilder setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
            return this;
        }

        public LogEventBuilder setEvent(String event) {
            this.event = event;
            return this;
        }

        public LogEventBuilder setLevel(int level) {
            this.level = level;
            return this;
        }

        public LogEventBuilder setModule(String module) {
            this.module = module;
            return this;
        }

        public LogEventBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public LogEventBuilder setTime(long time) {
            this.time = time;
            return this;
        }

        public LogEventBuilder setExt(String ext) {
            this.ext = ext;
            return this;
        }
    }

}
