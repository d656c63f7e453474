/*
 * Writes IM log lines through Android's Log, prefixing each tag with a bracketed area marker, so
 * the tag "Conn" in the login area becomes "[ImLogin]Conn". Debug lines are written only while
 * Log.isLoggable reports DEBUG for the root tag. Warnings, errors and tlog lines, which go out at
 * info level, are written unconditionally. Each message passes through String.valueOf, so a null
 * message is logged as "null".
 */
package com.alibaba.openatm.util;

import android.util.Log;

/**
 * IM log: one tag family per IM area (login, message, conversation, user). Debug output is
 * written only while debug logging is on ({@code adb shell setprop log.tag.ImLog DEBUG});
 * errors and "tlog" lines are always written.
 */
public class ImLog {

    private static final String ROOT_TAG = "ImLog";
    private static final String LOGIN = "[ImLogin]";
    private static final String MSG = "[ImMsg]";
    private static final String CONV = "[ImConv]";
    private static final String USER = "[ImUser]";

    /**
     * Asked again on every call rather than cached; debugRuntime and debugThrow give the same
     * answer.
     */
    public static boolean debug() {
        return Log.isLoggable(ROOT_TAG, Log.DEBUG);
    }

    public static boolean debugRuntime() {
        return debug();
    }

    public static boolean debugThrow() {
        return debug();
    }

    public static void d(String tag, String msg) {
        if (debug()) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void dLogin(String tag, String msg) {
        d(LOGIN + tag, msg);
    }

    public static void eLogin(String tag, String msg) {
        e(LOGIN + tag, msg);
    }

    /**
     * tlog lines use info level and bypass the debug switch, unlike dLogin.
     */
    public static void tlogLogin(String tag, String msg) {
        Log.i(LOGIN + tag, String.valueOf(msg));
    }

    public static void dMsg(String tag, String msg) {
        d(MSG + tag, msg);
    }

    /**
     * Log.d appends the throwable's stack trace, but only while debug logging is on.
     */
    public static void dMsg(String tag, String msg, Throwable throwable) {
        if (debug()) {
            Log.d(MSG + tag, String.valueOf(msg), throwable);
        }
    }

    public static void eMsg(String tag, String msg) {
        e(MSG + tag, msg);
    }

    public static void tlogMsg(String tag, String msg) {
        Log.i(MSG + tag, String.valueOf(msg));
    }

    /** Logs at info level, or at error level when isError. */
    public static void tlogMsg(String tag, String msg, boolean isError) {
        // The error branch writes the "[ImMsg]" prefix itself, matching what the info branch gets
        // through tlogMsg.
        if (isError) {
            Log.e(MSG + tag, String.valueOf(msg));
        } else {
            tlogMsg(tag, msg);
        }
    }

    public static void eConv(String tag, String msg) {
        e(CONV + tag, msg);
    }

    public static void tlogConv(String tag, String msg) {
        Log.i(CONV + tag, String.valueOf(msg));
    }

    public static void dUser(String tag, String msg) {
        d(USER + tag, msg);
    }

    public static void eUser(String tag, String msg) {
        e(USER + tag, msg);
    }
}
