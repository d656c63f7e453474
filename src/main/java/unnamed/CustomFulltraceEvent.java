/*
 * A report event of the custom type, whose time is taken from TimeSync.nowMillis() when the object
 * is created and is returned unchanged.
 */
package unnamed;

import com.ali.ha.fulltrace.IReportEvent;

public class CustomFulltraceEvent implements IReportEvent {
    /**
     * 上报的事件时间
     */
    public long timestamp = TimeSync.nowMillis();

    @Override
    public long getTime() {
        return timestamp;
    }

    @Override
    public short getType() {
        return ReportEventType.CUSTOM_EVENT;
    }
}
