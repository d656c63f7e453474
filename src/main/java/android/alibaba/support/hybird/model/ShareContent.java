package android.alibaba.support.hybird.model;

import com.alibaba.fastjson.JSON;

/**
 * What a web page asks the app to share (doShareWithPlatform, the share module, the title bar's
 * share button).
 */
public class ShareContent {
    public String title;
    public String content;
    public String url;
    public String imageUrl;
    public String platform;

    /** @return null for empty or unreadable JSON */
    public static ShareContent restoreFromJson(String json) {
        try {
            return json == null || json.isEmpty() ? null : JSON.parseObject(json, ShareContent.class);
        } catch (Exception e) {
            return null;
        }
    }
}
