package unnamed;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.model.TrackMap;

/**
 * Tracking of the settings the user changes.
 */
public final class CommerceTracker {

    private static final PageTrackInfo SETTINGS_PAGE = new PageTrackInfo("Page_Settings");

    private CommerceTracker() {
    }

    public static void trackNetworkAcceleration(boolean enabled) {
        EventTracker.sendEvent(SETTINGS_PAGE, ":::accio_about.network_acceleration_clk",
                new TrackMap("enabled", String.valueOf(enabled)));
    }
}
