/*
 * Forwards network-library log calls to the TLog adapter and, when a local-log switch is on, also
 * prints each call as a tagged line to standard output. isPrintLog filters by level: it ranks the
 * first letter of TLog's current level as a number and accepts calls at that rank or higher. The
 * static loggingDisabled flag is shared by every instance. Once a failure in local printing sets
 * it, console echo stays off for the rest of the process.
 */
package unnamed;

import anet.channel.util.ALog;

import com.taobao.tlog.adapter.AdapterForTLog;

public class AnetTLogAdapter implements ALog.ILog {

    /**
     * This class never resets the flag, so a single throwable in printLocal turns console echo off
     * for all instances.
     */
    public static boolean loggingDisabled = false;

    @Override
    public void setLogLevel(int logLevel) {

    }

    @Override
    public boolean isValid() {
        return AdapterForTLog.isValid();
    }

    @Override
    public boolean isPrintLog(int logLevel) {
        // Example: a TLog level starting with W gives rank 3, so logLevel 3 or 4 returns true and
        // lower ranks return false. An empty level string makes charAt throw.
        int currentLevel = levelOf(AdapterForTLog.getLogLevel().charAt(0));
        return logLevel >= currentLevel;
    }

    public final int levelOf(char c) {
        switch (c) {
            case 'I':
                return 2;
            case 'D':
                return 1;
            case 'W':
                return 3;
            case 'E':
                return 4;
            case 'V':
                return 0;
        }
        // Any unrecognised first letter maps to rank 5, so isPrintLog then rejects every rank from
        // 0 to 4.
        return 5;
    }

    @Override
    public void i(String tag, String content) {
        printLocal("i", tag, content);
        AdapterForTLog.logi(tag, content);
    }

    public final void printLocal(String level, String tag, String content) {
        if (!loggingDisabled) {
            try {
                if (Http3Switches.isLocalLogEnabled()) {
                    switch (level) {
                        case "i":
                            System.out.println("[I] " + tag + " " + content);
                            break;
                        case "d":
                            System.out.println("[D] " + tag + " " + content);
                            break;
                        case "e":
                            System.out.println("[E] " + tag + " " + content);
                            break;
                        case "w":
                            System.out.println("[W] " + tag + " " + content);
                            break;
                    }
                }
            } catch (Throwable throwable) {
                loggingDisabled = true;
            }
        }
    }

    @Override
    public void d(String tag, String content) {
        printLocal("d", tag, content);
        AdapterForTLog.logd(tag, content);
    }

    @Override
    public void w(String tag, String content) {
        printLocal("w", tag, content);
        AdapterForTLog.logw(tag, content);
    }

    @Override
    public void e(String tag, String content) {
        printLocal("e", tag, content);
        AdapterForTLog.loge(tag, content);
    }

    @Override
    public void e(String tag, String content, Throwable throwable) {
        printLocal("e", tag, content);
        AdapterForTLog.loge(tag, content, throwable);
    }

    @Override
    public void w(String tag, String content, Throwable throwable) {
        printLocal("w", tag, content);
        AdapterForTLog.logw(tag, content, throwable);
    }
}
