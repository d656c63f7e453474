package android.alibaba.track.base;

import android.alibaba.track.base.model.TrackPageInfo;

/**
 * A screen that takes part in page tracking: it names its page and says whether it is tracked.
 */
public interface UTBaseContext {

    TrackPageInfo getPageInfo();

    boolean isAnalyticsPage();
}
