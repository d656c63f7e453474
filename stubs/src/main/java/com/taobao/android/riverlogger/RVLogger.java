// Stand-in for RiverLogger (com.taobao.android.riverlogger.RVLogger): the remote log channel is not
// part of this build; messages and built events go to the Android log.
package com.taobao.android.riverlogger;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class RVLogger {
    private static final String TAG = "RVLogger";
    private static volatile Context context;

    public static void init(Context ctx) {
        context = ctx == null ? null : ctx.getApplicationContext();
    }

    public static void log(RVLLevel level, String module, String message) {
        Log.println(priority(level), TAG, module + ": " + message);
    }

    public static Builder build(RVLLevel level, String module) {
        return new Builder(level, module);
    }

    private static int priority(RVLLevel level) {
        if (level == null) {
            return Log.VERBOSE;
        }
        switch (level) {
            case Error:
                return Log.ERROR;
            case Warn:
                return Log.WARN;
            case Info:
                return Log.INFO;
            case Debug:
                return Log.DEBUG;
            default:
                return Log.VERBOSE;
        }
    }

    public static class Builder {
        private final RVLLevel level;
        private final String module;
        private final Map<String, Object> fields = new LinkedHashMap<>();

        Builder(RVLLevel level, String module) {
            this.level = level;
            this.module = module;
        }

        public Builder event(String id, String message) {
            fields.put("event", id);
            fields.put("message", message);
            return this;
        }

        public Builder category(String category) {
            fields.put("category", category);
            return this;
        }

        public Builder attribute(String key, String value, int kind) {
            if (key != null) {
                fields.put(key, value);
            }
            return this;
        }

        public Builder append(Map<String, Object> data) {
            if (data != null) {
                fields.putAll(data);
            }
            return this;
        }

        public Builder timestamp(long time) {
            fields.put("timestamp", time);
            return this;
        }

        public void done() {
            log(level, module, fields.toString());
        }
    }
}
