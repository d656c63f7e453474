package android.alibaba.track.base.model;

/**
 * Describes the page an event belongs to. Version 1 marks the legacy page format, whose events
 * are keyed "Page_" plus the name; the default is version 2.
 */
public class TrackPageInfo {

    protected String pageName;
    protected String pageType;
    protected String spmId;
    protected String spmRes;
    protected String pageTrackId;
    protected int version = 2;
    protected boolean pageIdEnabled = true;
    protected boolean openSmartAppend;
    protected boolean enableBehavix;
    protected boolean enableExpoTrack = true;
    protected boolean enableDelayOnResume;
    protected boolean enableWorkaroundExpo4ViewParam;
    protected boolean correctExposurePageName;

    public TrackPageInfo() {
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getPageType() {
        return pageType;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public int getVersion() {
        return version;
    }

    public String getSpmId() {
        return spmId;
    }

    /**
     * The spm B part the page names for itself, falling back to the page name.
     */
    public String getSpmBySelf() {
        return spmId != null && spmId.length() > 0 ? spmId : getPageName();
    }

    public String getSpmRes() {
        return spmRes;
    }

    public void setSpmRes(String spmRes) {
        this.spmRes = spmRes;
    }

    public void setSpm(String spmId, String spmRes) {
        this.spmId = spmId;
        this.spmRes = spmRes;
    }

    public String getPageTrackId() {
        return pageTrackId;
    }

    public void setPageTrackId(String pageTrackId) {
        this.pageTrackId = pageTrackId;
    }

    /**
     * The page id is read from the page track id, so setting it sets that id.
     */
    public void setPageId(String pageId) {
        this.pageTrackId = pageId;
    }

    /**
     * The id events carry for this page: the page track id, or null once disabled.
     */
    public String getPageId() {
        return pageIdEnabled ? pageTrackId : null;
    }

    public void disablePageId() {
        pageIdEnabled = false;
    }

    public boolean isOpenSmartAppend() {
        return openSmartAppend;
    }

    public void setOpenSmartAppend(boolean openSmartAppend) {
        this.openSmartAppend = openSmartAppend;
    }

    public boolean isEnableBehavix() {
        return enableBehavix;
    }

    public void setEnableBehavix(boolean enableBehavix) {
        this.enableBehavix = enableBehavix;
    }

    public boolean isEnableExpoTrack() {
        return enableExpoTrack;
    }

    public void setEnableExpoTrack(boolean enableExpoTrack) {
        this.enableExpoTrack = enableExpoTrack;
    }

    public boolean isEnableDelayOnResume() {
        return enableDelayOnResume;
    }

    public void setEnableDelayOnResume(boolean enableDelayOnResume) {
        this.enableDelayOnResume = enableDelayOnResume;
    }

    public boolean isEnableWorkaroundExpo4ViewParam() {
        return enableWorkaroundExpo4ViewParam;
    }

    public boolean isCorrectExposurePageName() {
        return correctExposurePageName;
    }

    /**
     * A detached copy with the same values; the name is taken from getPageName so subclasses that
     * compute it keep it.
     */
    public TrackPageInfo copySelf() {
        TrackPageInfo copy = new TrackPageInfo();
        copy.pageName = getPageName();
        copy.pageType = getPageType();
        copy.spmId = spmId;
        copy.spmRes = spmRes;
        copy.pageTrackId = pageTrackId;
        copy.version = getVersion();
        copy.pageIdEnabled = pageIdEnabled;
        copy.openSmartAppend = isOpenSmartAppend();
        copy.enableBehavix = enableBehavix;
        copy.enableExpoTrack = enableExpoTrack;
        copy.enableDelayOnResume = enableDelayOnResume;
        copy.enableWorkaroundExpo4ViewParam = enableWorkaroundExpo4ViewParam;
        copy.correctExposurePageName = correctExposurePageName;
        return copy;
    }
}
