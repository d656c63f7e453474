package android.alibaba.support.hybird.ssrpage.base;

/**
 * What is known of a server-rendered page's snapshot: no page index, an index without a stored
 * snapshot, a stored snapshot past its page version time, or a snapshot still valid. The code
 * (0..3, in that order) is what the monitor reports.
 */
public enum SSRPageSnapshotStatus {
    NONE(0),
    HAVE_SSR_PAGE_INDEX(1),
    EXISTING_BUT_EXPIRED(2),
    VALID(3);

    private final int code;

    SSRPageSnapshotStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
