package unnamed;

import android.alibaba.support.hybird.ssrpage.base.SSRPageSnapshotStatus;
import android.alibaba.support.hybird.ssrpage.base.util.SSRPageUtil;

public class SSRPageSnapshotRecord {

    public SSRPageSnapshotStatus status = SSRPageSnapshotStatus.NONE;

    public String realKey;

    /**
     * Snapshots made here start as HAVE_SSR_PAGE_INDEX; a plain new instance starts as NONE.
     */
    public static SSRPageSnapshotRecord createFromUrl(String url) {
        SSRPageSnapshotRecord snapshot = new SSRPageSnapshotRecord();
        snapshot.realKey = SSRPageUtil.getRealKey(url);
        snapshot.status = SSRPageSnapshotStatus.HAVE_SSR_PAGE_INDEX;
        return snapshot;
    }
}
