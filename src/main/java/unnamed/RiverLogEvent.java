/*
 * Holds one log record (level, message and creation time) and serializes it to JSON on demand.
 * When structured is true, toJson writes fixed keys plus an optional "ext" member; otherwise it
 * returns extraJson as is. The text is cached in cachedJson, and the setters do not clear that
 * cache, so changes made after the first toJson call are not reflected.
 */
package unnamed;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.taobao.android.riverlogger.RVLLevel;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * river logger event
 */

public class RiverLogEvent {
    public RVLLevel level; // 日志等级 verbose/debug/info/warning/error
    public String message; // 单行消息
    public String cachedJson; // 序列化后的JSON文本
    public String extraJson; // 额外扩展文本(JSONObject),如果没有设置json，这里表示非约束格式的内容

    // 以下字段在为约束格式才使用
    public boolean structured; // 结构体化，true:固定格式，false:跟业务相关
    public String eventId; // 事件id
    public String parentEventId; // 父事件id
    public String eventName;
    public long timestamp; // 发生时间
    public String errorCode;
    public String errorMsg;

    public RiverLogEvent(RVLLevel level,String message){
        this.level = level;
        this.message = message;
        timestamp = System.currentTimeMillis();
        structured = false; // 默认不是约束格式
    }

    /**
     * 序列化为JSON文本
     * @return JSON文本
     */
    public String toJson() {
        // A JSONException leaves cachedJson null, so the next call builds the JSON again.
        if (cachedJson == null) {
            if (structured) { // 约束格式
                try {
                    JSONStringer stringer = new JSONStringer().object();

                    if (eventName != null)
                        stringer.key("event").value(eventName);
                    if (eventId != null)
                        stringer.key("id").value(eventId);
                    if (parentEventId != null)
                        stringer.key("parentId").value(parentEventId);

                    // "time" is always written, so the object has at least one member and the
                    // comma added before "ext" stays valid.
                    stringer.key("time").value(timestamp);

                    if (errorCode != null)
                        stringer.key("errorCode").value(errorCode);
                    if (errorMsg != null)
                        stringer.key("errorMsg").value(errorMsg);

                    // 格式内容完毕，开始追加约束格式外的内容
                    if (extraJson == null) { // 没有其他自定义内容
                        stringer.endObject();
                        cachedJson = stringer.toString();
                    } else { // 先序列化固定内容
                        // The stringer is still open, so its text lacks the closing brace. The ext
                        // member and brace are appended by hand, as in
                        // {"event":"pay","time":5,"ext":{"a":1}}. extraJson is inserted raw and
                        // must itself be valid JSON.
                        cachedJson = stringer.toString() + ",\"ext\":" + extraJson + "}";
                    }
                } catch (JSONException e) {
                    // ignore
                }
            } else { // 自定义格式
                // Null when no extraJson was set.
                cachedJson = extraJson;
            }
        }

        return cachedJson;
    }

    // 设置事件名称
    public boolean setEventName(String name) {
        // An empty name is refused and the previous name is kept.
        if (TextUtils.isEmpty(name))
            return false;
        eventName = name;
        return true;
    }

    // 设置父事件id
    public void setParentEventId(String parentId) {
        // An empty id is ignored and the earlier value kept, as in setEventId below.
        if (!TextUtils.isEmpty(parentId))
            parentEventId = parentId;
    }

    public void setEventId(@Nullable String eventId){
        if (!TextUtils.isEmpty(eventId)){
            this.eventId = eventId;
        }
    }

    /**
     * 设置错误码，如果存在错误码，自动升级日志安全级别
     */
    public boolean setErrorCode(Object value) {
        if (value == null)
            return false;

        String errorCode;

        // Only String and Number are accepted. Integer 404 becomes "404", while 0 or "0" is
        // rejected below and leaves errorCode unchanged.
        if (value instanceof String) {
            errorCode = (String)value;
        } else if (value instanceof Number) {
            errorCode = value.toString();
        } else {
            return false;
        }

        // 0是排除的状态码
        if (TextUtils.isEmpty(errorCode) || "0".contentEquals(errorCode))
            return false;

        this.errorCode = errorCode;

        // A level whose value exceeds Warn's value becomes Error; Warn and any lower value are
        // left unchanged.
        if (level.value > RVLLevel.Warn.value)
            level = RVLLevel.Error; // 至少是一个错误级别

        return true;
    }
}
