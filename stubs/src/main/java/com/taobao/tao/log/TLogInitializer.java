// Stand-in for the TLog SDK's initializer: keeps the init state that log helpers ask before
// writing through TLog. Nothing here opens a log file; 0 means TLog was not initialized.
package com.taobao.tao.log;

public class TLogInitializer {
    private static final TLogInitializer INSTANCE = new TLogInitializer();

    private volatile int initState;

    public static TLogInitializer getInstance() {
        return INSTANCE;
    }

    private volatile boolean debugMode;

    public int getInitState() {
        return initState;
    }

    /** In debug mode every level is written. */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
