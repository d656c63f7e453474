package com.alibaba.android.intl.crash;

import java.util.Map;

/**
 * Adds what it knows about the app's state to a crash report before it is written.
 */
public interface CrashInspector {
    void inspect(Thread thread, Throwable throwable, Map<String, String> report);
}
