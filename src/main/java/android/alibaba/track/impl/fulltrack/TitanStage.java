package android.alibaba.track.impl.fulltrack;

/**
 * One named stage of a full-trace span as FullTrackMonitor records it next to the span: when it
 * started and finished (ms) and the reason it finished with, if any. The stage list is written
 * into the caller's tags as JSON (through the getters).
 */
public class TitanStage {

    private final String name;
    private long startTime;
    private long endTime;
    private String reason;

    public TitanStage(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public void start(long time) {
        startTime = time;
    }

    public void finish(long time) {
        endTime = time;
    }

    public void finish(long time, String reason) {
        endTime = time;
        this.reason = reason;
    }

    public String getName() {
        return name;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getReason() {
        return reason;
    }
}
