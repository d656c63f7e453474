/*
 * Holds the process-wide list of crash inspectors and runs them over one report map. The crash
 * report builder calls inspect while it is still filling that map.
 */
package com.alibaba.android.intl.crash;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The inspectors asked, in order, to fill each crash report; one that fails is skipped.
 */
public class CrashInspectorManager {

    private static final CrashInspectorManager INSTANCE = new CrashInspectorManager();

    private final List<CrashInspector> inspectors = new CopyOnWriteArrayList<>();

    public static CrashInspectorManager getInstance() {
        return INSTANCE;
    }

    /**
     * Null is ignored, and so is an inspector already in the list (by equals). Each inspector
     * therefore runs once per report, in the order it was added.
     */
    public void addInspector(CrashInspector inspector) {
        if (inspector != null && !inspectors.contains(inspector)) {
            inspectors.add(inspector);
        }
    }

    /**
     * The copy-on-write list lets inspectors be added while a crash is iterating it. An inspector
     * that throws keeps whatever it had already put in the report.
     */
    void inspect(Thread thread, Throwable throwable, Map<String, String> report) {
        for (CrashInspector inspector : inspectors) {
            try {
                inspector.inspect(thread, throwable, report);
            } catch (Throwable ignored) {
            }
        }
    }
}
