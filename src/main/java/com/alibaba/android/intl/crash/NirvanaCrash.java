/*
 * Installs a default uncaught-exception handler once per process and builds each report from
 * static state that other calls fill in. initCrash sets the parameters and the report directory,
 * setCrashUserNick sets the user, and the lifecycle callbacks record the last resumed activity. On
 * a crash, buildReport gathers that state, lets the inspectors add entries and appends the stack
 * trace; writeReport turns the result into key: value lines in one file. The fields are volatile
 * so the crashing thread sees values set on other threads. Reports built before initCrash lack the
 * app fields.
 */
package com.alibaba.android.intl.crash;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.motu.crashreporter.CatcherGetterHelper;
import com.alibaba.motu.crashreporter.MotuCrashReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.CrashConfig;

/**
 * The app's crash reporting: uncaught exceptions that no ignore filter drops are written as a
 * report (parameters, user, last screen, what the inspectors add, the stack) into files/crash/,
 * then handed to the handler that was there before.
 */
public class NirvanaCrash {

    private static final String TAG = "NirvanaCrash";

    private static volatile CrashParameter sParameter;
    private static volatile String sUserNick;
    private static volatile String sLastActivity;
    private static volatile File sReportDir;

    /**
     * A second call returns at once, keeping the first parameters and the handler installed then.
     */
    public static synchronized void initCrash(Application application, CrashParameter parameter, CrashConfig config) {
        if (sParameter != null) {
            return;
        }
        sParameter = parameter;
        sReportDir = new File(application.getFilesDir(), "crash");
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The handler that was installed before is captured here and called after every crash,
        // ignored ones included.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            if (!CatcherGetterHelper.isIgnored(thread, throwable)) {
                writeReport(thread, throwable);
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }

    public static void registerLifeCallbacksOnMainProcess(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Only resumes are recorded, so the value is the activity resumed most recently,
                // even if it has since paused.
                sLastActivity = activity.getClass().getName();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static void setCrashUserNick(String nick) {
        sUserNick = nick;
        MotuCrashReporter.getInstance().setUserNick(nick);
    }

    /** The report of a crash, as written to its file. */
    static Map<String, String> buildReport(Thread thread, Throwable throwable) {
        Map<String, String> report = new LinkedHashMap<>();
        CrashParameter parameter = sParameter;
        if (parameter != null) {
            report.put("appKey", parameter.appKey);
            report.put("appVersion", parameter.appVersion);
            report.put("buildId", parameter.buildId);
        }
        // String.valueOf writes the text "null" for an unset user or activity instead of leaving
        // the key out.
        report.put("user", String.valueOf(sUserNick));
        report.put("lastActivity", String.valueOf(sLastActivity));
        report.put("thread", thread.getName());
        // Inspectors run after the fixed entries, so they can overwrite them; a key put again
        // keeps its first place in the LinkedHashMap. The stack is put last, so it ends the report
        // and replaces any "stack" entry an inspector added.
        CrashInspectorManager.getInstance().inspect(thread, throwable, report);
        StringWriter stack = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stack));
        report.put("stack", stack.toString());
        return report;
    }

    private static void writeReport(Thread thread, Throwable throwable) {
        File dir = sReportDir;
        // No report is written when initCrash has not run or the directory can neither be found
        // nor created.
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : buildReport(thread, throwable).entrySet()) {
            text.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
        }
        // Each crash gets its own file, named crash-<current millis>.txt. The multi-line stack
        // value simply continues after "stack: ".
        File file = new File(dir, "crash-" + System.currentTimeMillis() + ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // A failed write is only logged, so control still returns to the handler, which then
            // calls the previous one.
            Log.e(TAG, "cannot write crash report", e);
        }
    }
}
