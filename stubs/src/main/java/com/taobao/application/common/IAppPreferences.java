// Stand-in for the APM SDK's read view of the app state it records.
package com.taobao.application.common;

public interface IAppPreferences {
    /** The view while nothing has been recorded: every lookup gives its default. */
    IAppPreferences DEFAULT = new IAppPreferences() {
        @Override public boolean containsKey(String key) { return false; }
        @Override public boolean getBoolean(String key, boolean defaultValue) { return defaultValue; }
        @Override public float getFloat(String key, float defaultValue) { return defaultValue; }
        @Override public int getInt(String key, int defaultValue) { return defaultValue; }
        @Override public long getLong(String key, long defaultValue) { return defaultValue; }
        @Override public String getString(String key, String defaultValue) { return defaultValue; }
    };

    boolean containsKey(String key);

    boolean getBoolean(String key, boolean defaultValue);

    float getFloat(String key, float defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    String getString(String key, String defaultValue);
}
