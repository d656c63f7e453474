package android.alibaba.support.analytics;

/**
 * A screen's page in the current (version 2) form, optionally with its spm B id.
 */
public class UTPageTrackInfo extends PageTrackInfo {

    public UTPageTrackInfo(String pageName) {
        super(pageName);
        this.version = 2;
    }

    public UTPageTrackInfo(String pageName, String spmId) {
        this(pageName);
        this.spmId = spmId;
    }
}
