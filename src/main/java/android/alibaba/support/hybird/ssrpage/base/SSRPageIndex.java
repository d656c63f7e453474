package android.alibaba.support.hybird.ssrpage.base;

/**
 * One server-rendered page known to the app: the key its snapshot is stored under and the time
 * (ms) until which the stored page version stays valid.
 */
public class SSRPageIndex {

    private final String snapshotKey;
    private final long pageVersionTimeStamp;

    public SSRPageIndex(String snapshotKey, long pageVersionTimeStamp) {
        this.snapshotKey = snapshotKey;
        this.pageVersionTimeStamp = pageVersionTimeStamp;
    }

    public String getSnapshotKey() {
        return snapshotKey;
    }

    public long getPageVersionTimeStamp() {
        return pageVersionTimeStamp;
    }
}
