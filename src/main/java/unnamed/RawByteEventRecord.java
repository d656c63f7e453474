/*
 * Event record holding its creation time from TimeSync, two offsets and a flag. Its report methods
 * return zero time, zero type and an empty body instead of these fields.
 */
package unnamed;

import com.ali.ha.fulltrace.IReportRawByteEvent;

public class RawByteEventRecord implements IReportRawByteEvent {
    public long timestamp;
    public float offsetX;
    public float offsetY;
    public boolean flagged;

    public RawByteEventRecord() {
        this.timestamp = TimeSync.nowMillis();
    }

    @Override
    public long getTime() {
        return 0;
    }

    @Override
    public short getType() {
        return 0;
    }

    @Override
    public byte[] getBody() {
        return new byte[0];
    }
}
