/*
 * A thin wrapper over android.util.Log. Its message overloads join the varargs into one
 * space-separated string before logging. The error, warn, info and wtf methods pass through to Log
 * and return its result. The debug, verbose and logAt methods return 0 without logging, and
 * getStackString and formatDuration return an empty string.
 */
package unnamed;

import android.util.Log;

import java.text.SimpleDateFormat;

public class LogUtils {
    public static SimpleDateFormat dateFormat;

    public static int errorWithThrowable(String tag, Throwable throwable, Object... messages) {
        return Log.e(tag, LogUtils.joinArgs(messages), throwable);
    }

    public static int error(String tag, Object... messages) {
        return Log.e(tag, LogUtils.joinArgs(messages));
    }

    public static int warnWithThrowable(String tag, Throwable throwable, Object... messages) {
        return Log.w(tag, LogUtils.joinArgs(messages), throwable);
    }

    public static int warnThrowable(String tag, Throwable throwable) {
        return Log.w(tag, throwable);
    }

    public static int warn(String tag, Object... messages) {
        return Log.w(tag, LogUtils.joinArgs(messages));
    }

    public static int infoWithThrowable(String tag, Throwable throwable, Object... messages) {
        return Log.i(tag, LogUtils.joinArgs(messages), throwable);
    }

    public static int info(String tag, Object... messages) {
        return Log.i(tag, LogUtils.joinArgs(messages));
    }

    public static int debugWithThrowable(String tag, Throwable throwable, Object... messages) {
        return 0;
    }

    public static int debug(String tag, Object... messages) {
        return 0;
    }

    public static int verboseWithThrowable(String tag, Throwable throwable, Object... messages) {
        return 0;
    }

    public static int verbose(String tag, Object... messages) {
        return 0;
    }

    public static int wtfWithThrowable(String tag, Throwable throwable, Object... messages) {
        return Log.wtf(tag, LogUtils.joinArgs(messages), throwable);
    }

    public static int wtfThrowable(String tag, Throwable throwable) {
        return Log.wtf(tag, throwable);
    }

    public static int wtf(String tag, Object... messages) {
        return Log.wtf(tag, LogUtils.joinArgs(messages));
    }

    public static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    public static int logAt(int level, String tag, Object... messages) {
        return 0;
    }

    /**
     * Appends each argument's string form followed by a space, so ("a", 3) gives "a 3 " with a
     * trailing space. A null element becomes "null", and an empty array gives "".
     */
    public static String joinArgs(Object[] args) {
        String fmt = "";
        int size = args.length;

        for (int i = 0; i < size; i++) {
            fmt += args[i] + " ";
        }

        return fmt;
    }

    public static String getStackString(Throwable err) {
        return "";
    }

    public static String formatDuration(long timeUs) {
        return "";
    }

    /**
     * Picks the largest binary unit the value reaches and uses integer division, dropping the
     * remainder. For example, 1536 gives "1 KB" and 5000000 gives "4 MB". A negative size matches
     * no range and is printed unchanged with " Bytes".
     */
    public static String formatBytes(long byteSize) {
        if (byteSize >= 0L && byteSize < 1024L) {
            return byteSize + " B";
        } else if (byteSize >= 1024L && byteSize < 1048576L) {
            return byteSize / 1024L + " KB";
        } else if (byteSize >= 1048576L && byteSize < 1073741824L) {
            return byteSize / 1048576L + " MB";
        } else if (byteSize >= 1073741824L && byteSize < 1099511627776L) {
            return byteSize / 1073741824L + " GB";
        } else {
            return byteSize >= 1099511627776L ? byteSize / 1099511627776L + " TB" : byteSize + " Bytes";
        }
    }
}
