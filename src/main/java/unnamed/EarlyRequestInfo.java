package unnamed;

/** One early (prefetched) request of a server-rendered page: its url, whether the real request used it, and its times (ms). */
public class EarlyRequestInfo {
    public String url;
    public boolean isHit;
    public long earlyReqStartTime;
    public long realReqStartTime;
    public long requestEndTime;

    /** An early request for the url, started now (elapsed-realtime clock, as the callback's times). */
    public static EarlyRequestInfo create(String url) {
        EarlyRequestInfo info = new EarlyRequestInfo();
        info.url = url;
        info.earlyReqStartTime = android.os.SystemClock.elapsedRealtime();
        return info;
    }
}
