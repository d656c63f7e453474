/*
 * A report event stamped with TimeSync's current millis at construction; getTime returns that
 * stamp and getType always reports FULLTRACE_EVENT.
 */
package unnamed;

import com.ali.ha.fulltrace.IReportEvent;

public class FulltraceEvent implements IReportEvent {

    public long createdAt;

    public FulltraceEvent() {
        this.createdAt = TimeSync.nowMillis();
    }

    @Override
    public long getTime() {
        return this.createdAt;
    }

    @Override
    public short getType() {
        return ReportEventType.FULLTRACE_EVENT;
    }
}
