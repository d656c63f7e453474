/*
 * Stores a session and keeps it active on a repeating timer: start runs the first heartbeat at
 * once, and each run logs a heartbeat ping, calls the session's C(true) and schedules itself again
 * 45 seconds later, stopping only after stop sets the volatile flag that each run checks first.
 */
package unnamed;

import anet.channel.heartbeat.IHeartbeat;
import anet.channel.util.ALog;

import java.util.concurrent.TimeUnit;

public class BgAccsHeartbeat implements IHeartbeat, Runnable {
    public static final String TAG = "awcn.DefaultBgAccsHeartbeatImpl";
    public anet.channel.c session = null;
    public volatile boolean stopped = false;

    public BgAccsHeartbeat() {
    }

    public void reSchedule() {
    }

    public void run() {
        if (!this.stopped) {
            ALog.h(TAG, "heartbeat ping", this.session.t, new Object[]{"session", this.session});
            this.session.C(true);
            // 45 * 1000 milliseconds is the 45-second gap, and a run already queued when stop is
            // called still fires but does nothing.
            ScheduleUtils.schedule(this, 45 * 1000, TimeUnit.MILLISECONDS);
        }
    }

    public void start(anet.channel.c session) {
        if (session == null) {
            throw new NullPointerException("session is null");
        } else {
            this.session = session;
            this.run();
        }
    }

    public void stop() {
        this.stopped = true;
    }
}
