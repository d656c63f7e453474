/*
 * Report event stamped with TimeSync.nowMillis() at construction, exposing that time and the
 * FULLTRACE_REPORT_EVENT type through IReportEvent.
 */
package unnamed;

import com.ali.ha.fulltrace.IReportEvent;

public class FulltraceReportEvent implements IReportEvent {
    public long timestamp;

    public FulltraceReportEvent() {
        this.timestamp = TimeSync.nowMillis();
    }

    @Override
    public long getTime() {
        return this.timestamp;
    }

    @Override
    public short getType() {
        return ReportEventType.FULLTRACE_REPORT_EVENT;
    }
}
