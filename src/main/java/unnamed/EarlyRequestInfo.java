package unnamed;

/** One early (prefetched) request of a server-rendered page: its url, whether the real request used it, and its times (ms). */
public class EarlyRequestInfo {
    public String url;
    public boolean isHit;
    public long earlyReqStartTime;
    public long realReqStartTime;
    public long requestEndTime;
}
