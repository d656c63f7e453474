/*
 * Stores the launch time and type passed to recordLaunchInfo. When stats are built later, it logs
 * the elapsed uptime since that time, then delegates to the base class. A time of -1 means nothing
 * was recorded, so nothing is logged.
 */
package unnamed;

import android.os.SystemClock;

import java.util.Map;

public class LaunchPerfMonitor extends LaunchMonitorBase {
    public long launchCreateTime = -1;
    public String launchType = null;

    @Override
    public Map<String, String> buildLaunchStats(PageInfo pageInfo, long j) {
        long j2 = this.launchCreateTime;
        if (j2 != -1) {
            long uptimeMillis = SystemClock.uptimeMillis();
            // A null page info is logged as "unknown".
            String str = pageInfo == null ? "unknown" : pageInfo.getPageName();
            StringBuilder sb = new StringBuilder();
            sb.append("AppLauncher------> launchDuration:");
            // The recorded time must come from SystemClock.uptimeMillis for this difference to be
            // a real duration.
            sb.append(uptimeMillis - j2);
            sb.append(" ,launchType:");
            sb.append(this.launchType);
            sb.append(" ,mCreateProcessorTime:");
            sb.append(this.launchCreateTime);
            sb.append(" ,launcherActivityName:");
            sb.append(str);
            sb.append(" ,currentTime:");
            sb.append(uptimeMillis);
            DplLogger.logVerbose("ICBUPerf", sb.toString());
        }
        return super.buildLaunchStats(pageInfo, j);
    }

    @Override
    public Map<String, String> recordLaunchInfo(long j, String str) {
        this.launchCreateTime = j;
        this.launchType = str;
        return super.recordLaunchInfo(j, str);
    }
}
