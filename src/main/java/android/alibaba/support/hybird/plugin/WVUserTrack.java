package android.alibaba.support.hybird.plugin;

/**
 * The user-track bridge registered as "WVUserTrack": the UT bridge as it is (WVTBUserTrack,
 * "WVTBUserTrack", adds the same-page check).
 */
public class WVUserTrack extends com.ut.mini.core.WVUserTrack {
}
