package unnamed;

import com.alibaba.fastjson.JSONObject;

/**
 * The group an A/B test put a user in (an {@link OperationResult}'s data): the test, its
 * experiment, release and segment, and the group picked with its name.
 */
public class TreatmentResult {
    public String testKey;
    public long experimentId;
    public long releaseId;
    public long segmentId;
    public String groupName;
    public JSONObject group;
}
