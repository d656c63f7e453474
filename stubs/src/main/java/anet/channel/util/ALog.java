// Stand-in for the network SDK's log: messages go to the installed ILog (e.g. a TLog adapter), or
// to android.util.Log when none is installed. The short names are the SDK's own.
package anet.channel.util;

import android.util.Log;

public class ALog {
    public static final int LEVEL_D = 1;
    public static final int LEVEL_I = 2;
    public static final int LEVEL_W = 3;
    public static final int LEVEL_E = 4;

    private static volatile ILog sLog;
    private static volatile boolean sUseTlog;
    private static volatile boolean sPrintLog = true;

    public interface ILog {
        void d(String tag, String msg);

        void i(String tag, String msg);

        void w(String tag, String msg);

        void w(String tag, String msg, Throwable throwable);

        void e(String tag, String msg);

        void e(String tag, String msg, Throwable throwable);

        boolean isPrintLog(int level);

        boolean isValid();

        void setLogLevel(int level);
    }

    public static void setUseTlog(boolean useTlog) {
        sUseTlog = useTlog;
    }

    /** Installs the log that messages go to while tlog is in use. */
    public static void l(ILog log) {
        sLog = log;
    }

    /** Turns printing on or off. */
    public static void m(boolean printLog) {
        sPrintLog = printLog;
    }

    /** Whether a message of this level is printed. */
    public static boolean i(int level) {
        ILog log = current();
        return sPrintLog && (log == null || log.isPrintLog(level));
    }

    public static void d(String tag, String msg, String seq) {
        if (i(LEVEL_D)) {
            ILog log = current();
            if (log != null) {
                log.d(tag, line(msg, seq));
            } else {
                Log.d(tag, line(msg, seq));
            }
        }
    }

    public static void info(String tag, String msg, String seq, Object... keyValues) {
        if (i(LEVEL_I)) {
            ILog log = current();
            String line = line(msg, seq, keyValues);
            if (log != null) {
                log.i(tag, line);
            } else {
                Log.i(tag, line);
            }
        }
    }

    public static void error(String tag, String msg, String seq, Object... keyValues) {
        if (i(LEVEL_E)) {
            ILog log = current();
            String line = line(msg, seq, keyValues);
            if (log != null) {
                log.e(tag, line);
            } else {
                Log.e(tag, line);
            }
        }
    }

    public static void e(String tag, String msg, String seq, Throwable throwable, Object... keyValues) {
        if (i(LEVEL_E)) {
            ILog log = current();
            String line = line(msg, seq, keyValues);
            if (log != null) {
                log.e(tag, line, throwable);
            } else {
                Log.e(tag, line, throwable);
            }
        }
    }

    /** An info line (the short name the project's code calls). */
    public static void h(String tag, String msg, String seq, Object... keyValues) {
        info(tag, msg, seq, keyValues);
    }

    /** An error line, as written from a catch (the short name the project's code calls). */
    public static void f(String tag, String msg, String seq, Object... keyValues) {
        error(tag, msg, seq, keyValues);
    }

    private static ILog current() {
        ILog log = sLog;
        return sUseTlog && log != null && log.isValid() ? log : null;
    }

    private static String line(String msg, String seq, Object... keyValues) {
        StringBuilder builder = new StringBuilder();
        if (seq != null) {
            builder.append('[').append(seq).append("] ");
        }
        builder.append(msg);
        for (int index = 0; index + 1 < keyValues.length; index += 2) {
            builder.append(' ').append(keyValues[index]).append('=').append(keyValues[index + 1]);
        }
        return builder.toString();
    }
}
