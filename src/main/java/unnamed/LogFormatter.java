/*
 * Formats printf-style messages into one reused buffer under a lock. The log methods ignore their
 * tag and only run format, and isLoggable compares a level against the threshold.
 */
package unnamed;

import java.util.Formatter;
import java.util.Locale;

public class LogFormatter {

    public static final int MAX_LENGTH = 250;
    public StringBuilder buffer;
    public Formatter formatter;
    public final Object lock = new Object();

    /**
     * The default threshold is 6, so isLoggable(6) is true and isLoggable(5) is false.
     */
    public int level = 6;

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLoggable(int level) {
        return level >= this.level;
    }

    public void logVerbose(String tag, String format, Object... args) {
        format(format, args);
    }

    public void logInfo(String tag, String format, Object... args) {
        format(format, args);
    }

    public final String format(String format, Object... args) {
        synchronized (lock) {
            // The Formatter wraps this buffer. Clearing it with setLength(0) instead of replacing
            // it keeps the Formatter writing into the same, now empty, builder.
            if (buffer == null) {
                buffer = new StringBuilder(MAX_LENGTH);
            } else {
                buffer.setLength(0);
            }
            if (formatter == null) {
                formatter = new Formatter(buffer, Locale.getDefault());
            }
            formatter.format(format, args);
            // Copied out while still locked, before the next call clears the buffer.
            String msg = buffer.substring(0);
            return msg;
        }
    }

    public void logDebug(String tag, String format, Object... args) {
        format(format, args);
    }

    public void logWarning(String tag, String format, Object... args) {
        format(format, args);
    }

    public void logError(String tag, String format, Object... args) {
        format(format, args);
    }

}
