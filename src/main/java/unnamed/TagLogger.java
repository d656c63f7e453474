/*
 * Builds Android log tags by putting a fixed prefix before the caller's tag, and runs
 * String.format on a message only when Log.isLoggable allows that tag at the method's level.
 * traceMessage and traceError only build the tag.
 */
package unnamed;

import android.os.Build;
import android.util.Log;

public final class TagLogger {

    public static final String tagPrefix = "TRuntime.";
    public static final int maxTagLength = 23;

    public static void traceMessage(String tag, String message) {
        tagFor(tag);
    }

    public static void traceError(String tag, String message, Throwable t) {
        tagFor(tag);
    }

    /**
     * String.format runs, and can throw for a bad pattern, only when the level is enabled, so a
     * disabled level costs just the tag and the isLoggable check.
     */
    public static void debugFormat(String tag, String message, Object arg) {
        String tagged = tagFor(tag);
        if (Log.isLoggable(tagged, Log.DEBUG)) {
            String.format(message, arg);
        }
    }

    public static void debugFormatPair(String tag, String message, Object arg1, Object arg2) {
        String tagged = tagFor(tag);
        if (Log.isLoggable(tagged, Log.DEBUG)) {
            String.format(message, arg1, arg2);
        }
    }

    public static void debugFormatVarargs(String tag, String message, Object... args) {
        String tagged = tagFor(tag);
        if (Log.isLoggable(tagged, Log.DEBUG)) {
            String.format(message, args);
        }
    }

    public static void infoFormat(String tag, String message, Object arg) {
        String tagged = tagFor(tag);
        if (Log.isLoggable(tagged, Log.INFO)) {
            String.format(message, arg);
        }
    }

    public static void warnFormat(String tag, String message, Object arg) {
        String tagged = tagFor(tag);
        if (Log.isLoggable(tagged, Log.WARN)) {
            String.format(message, arg);
        }
    }

    // Below API 26 the tag is cut to maxTagLength characters.
    public static String tagFor(String tag) {
        return Build.VERSION.SDK_INT < 26 ? joinTag(tagPrefix, tag) : (tagPrefix + tag);
    }

    /**
     * The prefix has 9 characters, leaving 14 for the tag below API 26, where Log.isLoggable
     * rejects tags over 23 characters; e.g. "ServiceConnection" gives "TRuntime.ServiceConnect",
     * and a null tag gives "TRuntime.null".
     */
    public static String joinTag(String prefix, String tag) {
        String joined = prefix + tag;
        return (joined.length() > maxTagLength) ? joined.substring(0, maxTagLength) : joined;
    }

}
