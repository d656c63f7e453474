package unnamed;

import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;

/**
 * Events meant for the Firebase analytics log. This build has no Firebase analytics, so they go
 * to the app's own custom-event tracking with the same parameters.
 */
public class FirebaseTrackHelper {

    /** A page reached by a route: the route is the event, the map its parameters. */
    public static void trackRoute(Context context, TrackMap trackMap, String routerUrl) {
        if (routerUrl == null) {
            return;
        }
        BusinessTrackInterface.getInstance().trackCustomEvent(routerUrl, trackMap);
    }

    public static void trackEvent(Context context, TrackMap trackMap, String eventName) {
        if (eventName == null) {
            return;
        }
        BusinessTrackInterface.getInstance().trackCustomEvent(eventName, trackMap);
    }
}
