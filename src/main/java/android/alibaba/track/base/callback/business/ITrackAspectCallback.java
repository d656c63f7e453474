package android.alibaba.track.base.callback.business;

import android.alibaba.track.base.model.TrackMap;

/**
 * Sees every event the tracker sends: event id, page, spm and properties.
 */
public interface ITrackAspectCallback {
    void onTrackEvent(int eventId, String pageName, String spm, TrackMap properties);
}
