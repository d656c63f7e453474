/*
 * Report event stamped by TimeSync.nowMillis() at construction; getTime() returns that stamp,
 * getType() returns TRACE.
 */
package unnamed;

import com.ali.ha.fulltrace.IReportEvent;

public class TraceEvent implements IReportEvent {
    public long timestamp = TimeSync.nowMillis();

    @Override
    public long getTime() {
        return timestamp;
    }

    @Override
    public short getType() {
        return ReportEventType.TRACE;
    }
}
