package android.alibaba.support.analytics;

import android.alibaba.track.base.model.TrackPageInfo;

/**
 * A screen's page for tracking, in the legacy (version 1) form, optionally with the page's
 * track id.
 */
public class PageTrackInfo extends TrackPageInfo {

    public PageTrackInfo(String pageName) {
        this.pageName = pageName;
        this.version = 1;
    }

    public PageTrackInfo(String pageName, String pageTrackId) {
        this(pageName);
        this.pageTrackId = pageTrackId;
    }
}
