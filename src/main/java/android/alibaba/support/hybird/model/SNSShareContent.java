package android.alibaba.support.hybird.model;

import com.alibaba.fastjson.JSON;

/**
 * What a web page asks the app to share through the one-step share panel (doOneStepShare).
 */
public class SNSShareContent {
    public String title;
    public String content;
    public String url;
    public String imageUrl;

    /** @return null for empty or unreadable JSON */
    public static SNSShareContent restoreFromJson(String json) {
        try {
            return json == null || json.isEmpty() ? null : JSON.parseObject(json, SNSShareContent.class);
        } catch (Exception e) {
            return null;
        }
    }
}
