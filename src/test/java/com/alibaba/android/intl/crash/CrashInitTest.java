/*
 * Runs the crash initializer the way application startup does and then builds a report for a
 * made-up exception. It also asks the catcher helper which failures it skips.
 */
package com.alibaba.android.intl.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.DeadObjectException;

import com.alibaba.motu.crashreporter.CatcherGetterHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import unnamed.CrashInitializer;
import unnamed.LaunchTracer;

/**
 * J013: the start's crash setup (CrashInitializer, as attachBaseContext runs it) makes a crash
 * report carry the build and how far the start got, and leaves a dying system's failures out.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashInitTest {

    @Test
    public void crashReportCarriesBuildAndStartStages() {
        Application app = RuntimeEnvironment.getApplication();
        // The tracer is started and a stage is marked before init, so the report's launch stages
        // must include that stage.
        LaunchTracer.getInstance().start();
        LaunchTracer.getInstance().mark("app_attachBaseContext_begin");
        CrashInitializer.init(app, System.nanoTime(), true, "com.galnetra.cn.android.app");

        Map<String, String> report = NirvanaCrash.buildReport(Thread.currentThread(), new IllegalStateException("boom"));
        // "1.47.0" is the build version the report is expected to carry.
        assertEquals("1.47.0", report.get("appVersion"));
        assertTrue(report.get("launchStages").contains("app_attachBaseContext_begin"));
        assertTrue(report.get("stack").contains("boom"));

        // The DeadObjectException is only the cause, wrapped in a RuntimeException, so the ignore
        // check must look past the outer exception to its cause.
        assertTrue(CatcherGetterHelper.isIgnored(Thread.currentThread(), new RuntimeException(new DeadObjectException())));
        // An ordinary failure with no such cause is not ignored.
        assertFalse(CatcherGetterHelper.isIgnored(Thread.currentThread(), new IllegalStateException("boom")));
    }
}
