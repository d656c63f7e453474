/*
 * Text report event stamped with TimeSync's time when it is constructed. Its body is a
 * four-byte-style length prefix from ByteArrayUtils.intBytes followed by the text's bytes.
 */
package unnamed;

import com.ali.ha.fulltrace.IReportRawByteEvent;

public class RawTextReportEvent implements IReportRawByteEvent {
    public long createdTime;
    public String text;

    public RawTextReportEvent(){
        this.createdTime = TimeSync.nowMillis();
    }

    @Override
    public short getType() {
        return ReportEventType.TEXT;
    }

    @Override
    public byte[] getBody() {
        // Both null and empty text produce only the zero length prefix.
        if (text == null || text.length() == 0) {
            return ByteArrayUtils.intBytes(0);
        }

        // getBytes() uses the platform default charset, so the prefix counts encoded bytes, not
        // characters.
        byte[] textBytes = text.getBytes();
        return ByteArrayUtils.concat(
                ByteArrayUtils.intBytes(textBytes.length),
                textBytes);
    }

    @Override
    public long getTime() {
        return createdTime;
    }
}
