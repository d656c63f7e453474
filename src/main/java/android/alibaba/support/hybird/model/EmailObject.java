package android.alibaba.support.hybird.model;

import com.alibaba.fastjson.JSON;

/**
 * A mail a web page asks the app to write (mailTo): recipients and copies are comma-separated.
 */
public class EmailObject {
    public String to;
    public String cc;
    public String subject;
    public String body;

    /** @return null for empty or unreadable JSON, or without recipients */
    public static EmailObject restoreFromJson(String json) {
        try {
            EmailObject object = json == null || json.isEmpty() ? null : JSON.parseObject(json, EmailObject.class);
            return object == null || object.to == null ? null : object;
        } catch (Exception e) {
            return null;
        }
    }
}
