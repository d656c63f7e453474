package unnamed;

import com.alibaba.android.intl.crash.CrashInspector;

import java.util.Map;

/**
 * Adds the stages the start reached (LaunchTracer) to a crash report, so a crash during the start
 * shows how far it got.
 */
public class CrashLogInspector implements CrashInspector {

    @Override
    public void inspect(Thread thread, Throwable throwable, Map<String, String> report) {
        report.put("launchStages", String.valueOf(LaunchTracer.getInstance().getMarks().keySet()));
    }
}
