// Stand-in for the cicada player core's logger: keeps the level and callback the app sets.
package com.cicada.player.utils;

import android.content.Context;

public class Logger {

    public enum LogLevel {
        AF_LOG_LEVEL_NONE, AF_LOG_LEVEL_ERROR, AF_LOG_LEVEL_WARNING, AF_LOG_LEVEL_INFO, AF_LOG_LEVEL_DEBUG
    }

    public interface OnLogCallback {
        void onLog(LogLevel logLevel, String msg);
    }

    private static final Logger INSTANCE = new Logger();

    private boolean consoleLog;
    private LogLevel level = LogLevel.AF_LOG_LEVEL_INFO;
    private OnLogCallback callback;

    public static Logger getInstance(Context context) {
        return INSTANCE;
    }

    public void enableConsoleLog(boolean enable) {
        consoleLog = enable;
    }

    public void setLogLevel(LogLevel level) {
        this.level = level;
    }

    /**
     * Only stored: the stub never invokes it, while the real core forwards its log lines here.
     */
    public void setLogCallback(OnLogCallback callback) {
        this.callback = callback;
    }
}
