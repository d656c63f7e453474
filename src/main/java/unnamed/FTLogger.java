/*
 * Keeps one global switch for the SDK's own logging, and joins a list of message parts into a
 * single string; each log method checks the switch before it builds the message.
 */
package unnamed;

import androidx.annotation.NonNull;

public class FTLogger {

    public static final String TAG = "FTLogger";

    // 标记是否显示日志，默认显示
    public static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * True to turn on SDK inner log.
     *
     * @param enabled enabled
     */
    public static void setEnabled(boolean enabled) {
        // The class name is needed here because the parameter has the same name as the static
        // field and hides it.
        FTLogger.enabled = enabled;
    }

    public static final boolean VERBOSE = false;

    // The message is built but not output anywhere.
    public static void logInfo(@NonNull String tag, Object... msg) {
        if (enabled) {
            buildMessage(msg);
        }
    }

    public static void logDebug(@NonNull String tag, Object... msg) {
        if (enabled) {
            buildMessage(msg);
        }
    }

    public static void logWarning(@NonNull String tag, Object... msg) {
        if (enabled) {
            buildMessage(msg);
        }
    }

    public static void logError(@NonNull String tag, Object... msg) {
        if (enabled) {
            buildMessage(msg);
        }
    }

    public static void logThrowable(Throwable throwable) {
    }

    /**
     * Appends each non-null part's toString with a "->" before it, so ("pay", null, 3) gives
     * "->pay->3". Null parts are skipped, and a null array gives an empty string.
     */
    public static String buildMessage(Object... msg) {
        String content = "";
        if (msg != null) {
            StringBuilder stringBuilder = new StringBuilder();
            for (Object object : msg) {
                if (object != null) {
                    stringBuilder.append("->").append(object.toString());
                }
            }
            content = stringBuilder.toString();
        }

        return content;
    }
}
