package unnamed;

import android.alibaba.support.hybird.ssrpage.base.SSRPageSnapshotStatus;
import android.alibaba.support.hybird.ssrpage.base.util.SSRPageUtil;

public class SSRPageSnapshot2 {

    public SSRPageSnapshotStatus status = SSRPageSnapshotStatus.NONE;

    public String realKey;

    /**
     * Snapshots made here start as HAVE_SSR_PAGE_INDEX; a plain new instance starts as NONE.
     */
    public static SSRPageSnapshot2 createFromUrl(String url) {
        SSRPageSnapshot2 snapshot = new SSRPageSnapshot2();
        snapshot.realKey = SSRPageUtil.getRealKey(url);
        snapshot.status = SSRPageSnapshotStatus.HAVE_SSR_PAGE_INDEX;
        return snapshot;
    }
}
