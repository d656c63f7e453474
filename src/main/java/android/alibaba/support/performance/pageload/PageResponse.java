package android.alibaba.support.performance.pageload;

import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.os.SystemClock;

/**
 * Measures how one page loads: from load start, the network data request, and when nested
 * content took over. The measurement is reported as the monitor event "page_response" when the
 * page is destroyed, unless nested content stopped it first.
 */
public class PageResponse {

    private final String pageId;
    private final String className;
    private final String displayLabel;
    private final TrackMap extraData = new TrackMap();
    private long loadStartTime;
    private long networkStartTime;
    private long networkFinishTime;
    private boolean networkSuccess;
    private long hostReadyTime;
    private boolean selfStatStopped;
    private String hostName;
    private long hostLoadTime;

    private PageResponse(String pageId, String className, String displayLabel) {
        this.pageId = pageId;
        this.className = className;
        this.displayLabel = displayLabel;
    }

    public static PageResponse buildPagResponse(String pageId, String className, String displayLabel) {
        return new PageResponse(pageId, className, displayLabel);
    }

    /**
     * A page that measured itself: its load time, network and parse times and total time, sent
     * with submitSelfStatisticPageData.
     */
    public static PageResponse buildPagResponse(String pageId, String className, String displayLabel,
                                                long loadTime, int networkTime, int parseTime, long totalTime) {
        PageResponse response = new PageResponse(pageId, className, displayLabel);
        response.extraData.addMap("loadTime", loadTime)
                .addMap("networkTime", networkTime)
                .addMap("parseTime", parseTime)
                .addMap("totalTime", totalTime);
        return response;
    }

    /** Sends the page's own measurement as "page_response" (success, whether its data came from cache). */
    public void submitSelfStatisticPageData(boolean success, boolean fromCache) {
        TrackMap trackMap = new TrackMap()
                .addMap("pageId", pageId)
                .addMap("className", className)
                .addMap("displayLabel", displayLabel)
                .addMap("success", success)
                .addMap("fromCache", fromCache);
        trackMap.addMapAll(extraData);
        MonitorTrackInterface.getInstance().sendCustomEvent("page_response", trackMap);
    }

    public void onPageLoadStart() {
        loadStartTime = SystemClock.uptimeMillis();
    }

    public void onPageNetworkDataLoadStart() {
        networkStartTime = SystemClock.uptimeMillis();
    }

    public void onPageNetworkDataLoadFinished(boolean success) {
        networkFinishTime = SystemClock.uptimeMillis();
        networkSuccess = success;
    }

    /**
     * Nested content (a fragment page) measures itself from here; this page's own measurement
     * ends and the time so far is kept as the host's ready time.
     */
    public void onPageLoadNestContentAndStopSelfStat() {
        if (loadStartTime > 0 && hostReadyTime == 0) {
            hostReadyTime = SystemClock.uptimeMillis() - loadStartTime;
        }
        selfStatStopped = true;
    }

    /**
     * Milliseconds from load start until nested content took over, or 0 before that.
     */
    public long getHostReadyTime() {
        return hostReadyTime;
    }

    public void setPageHost(String hostName, long hostLoadTime) {
        this.hostName = hostName;
        this.hostLoadTime = hostLoadTime;
    }

    public void addExtraPageData(String key, String data) {
        extraData.addMap(key, data);
    }

    public void onPageDestroyed() {
        if (selfStatStopped || loadStartTime == 0) {
            return;
        }
        TrackMap trackMap = new TrackMap()
                .addMap("pageId", pageId)
                .addMap("className", className)
                .addMap("displayLabel", displayLabel)
                .addMap("stayTime", SystemClock.uptimeMillis() - loadStartTime);
        if (networkStartTime > 0 && networkFinishTime >= networkStartTime) {
            trackMap.addMap("networkTime", networkFinishTime - networkStartTime)
                    .addMap("networkSuccess", networkSuccess);
        }
        if (hostName != null) {
            trackMap.addMap("host", hostName).addMap("hostLoadTime", hostLoadTime);
        }
        trackMap.addMapAll(extraData);
        MonitorTrackInterface.getInstance().sendCustomEvent("page_response", trackMap);
    }
}
