package unnamed;

import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;

/**
 * Events of the update dialog: shown, confirmed, dismissed; with the scene and whether the update
 * is forced.
 */
public class AppUpdateTracker {

    public static void trackEvent(boolean isForce, String scene, String action) {
        TrackMap map = new TrackMap("action", action);
        map.addMap("force", isForce ? "1" : "0");
        map.addMap("scene", scene == null ? "" : scene);
        MonitorTrackInterface.getInstance().sendCustomEvent("appUpdate", map);
    }
}
