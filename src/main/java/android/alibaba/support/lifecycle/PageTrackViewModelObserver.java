package android.alibaba.support.lifecycle;

import android.alibaba.track.base.model.TrackMap;
import android.alibaba.track.base.model.TrackPageInfo;

/**
 * Told when a tracked page becomes visible and when it stops being visible.
 */
public interface PageTrackViewModelObserver {

    void onPageAppearForTrack(TrackPageInfo pageInfo, TrackMap trackMap);

    void onPageDisAppearForTrack(TrackPageInfo pageInfo);
}
