// Stand-in for the Motu crash reporter's exception filters: the filters the app adds decide which
// uncaught exceptions are not reported.
package com.alibaba.motu.crashreporter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CatcherGetterHelper {
    private static final List<IExceptionIgnore> IGNORES = new CopyOnWriteArrayList<>();

    public static void addExceptionIgnore(IExceptionIgnore ignore) {
        if (ignore != null) {
            IGNORES.add(ignore);
        }
    }

    public static boolean isIgnored(Thread thread, Throwable throwable) {
        for (IExceptionIgnore ignore : IGNORES) {
            if (ignore.ignore(thread, throwable)) {
                return true;
            }
        }
        return false;
    }
}
