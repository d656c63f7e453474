package unnamed;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/** One audience segment of an experiment: the conditions a request must meet and its groups. */
public class QueryItem {
    public List<TargetCondition> conditions;
    public List<JSONObject> groups;
}
