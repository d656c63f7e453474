// Stand-in for the app monitor SDK's holder that StartupInit hands the app's task executor to. The
// names are the ones the project's code calls.
package com.taobao.application.common;

import java.util.concurrent.Executor;

public class a {

    private static volatile Executor executor;

    /** Keeps the executor the monitor runs its work on. */
    public static void q(Executor taskExecutor) {
        executor = taskExecutor;
    }
}
