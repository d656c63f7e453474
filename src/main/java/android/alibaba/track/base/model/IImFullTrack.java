package android.alibaba.track.base.model;

/**
 * A traced IM flow that can describe its own outcome as tracking parameters.
 */
public interface IImFullTrack {

    String getBusinessId();

    String getTraceId();

    TrackMap successTrackMap(String stage);

    TrackMap errorTrackMap(String stage, int errorCode, String errorInfo);
}
