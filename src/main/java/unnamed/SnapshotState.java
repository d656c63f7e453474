/*
 * Mutable holder of a count, timing values and extra snapshot data.
 */
package unnamed;

import com.alibaba.fastjson.JSONObject;

public class SnapshotState {
    public int count = 0;
    public long startTime = 0;
    public long endTime = 0;
    public long duration = 0;
    public JSONObject extras;
    public long lastUpdateTime = 0;
    public String label;
    public boolean flagged;

    /**
     * Copies only count and the three timing fields; extras, lastUpdateTime, label and flagged
     * keep their values.
     */
    public void copyFrom(SnapshotSource source) {
        this.count = source.count;
        this.startTime = source.startTime;
        this.endTime = source.endTime;
        this.duration = source.duration;
    }
}
