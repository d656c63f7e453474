package com.alibaba.intl.android.container.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * The outcome of a container module call: success with its data as a JSON object, or failure
 * with "errorMessage" (and "errorCode" when given). A kept-alive success leaves the caller's
 * callback open for more results.
 */
public class Result {

    private final boolean success;
    private final boolean keepAlive;
    private final JSONObject resultJSONObject;

    protected Result(boolean success, boolean keepAlive, JSONObject resultJSONObject) {
        this.success = success;
        this.keepAlive = keepAlive;
        this.resultJSONObject = resultJSONObject;
    }

    /**
     * A JSON object, a map or a bean becomes the result's object; null gives an empty one, and
     * anything else (text, numbers, lists) is put under "data".
     */
    @SuppressWarnings("unchecked")
    protected static JSONObject toJSONObject(Object data) {
        if (data == null) {
            return new JSONObject();
        }
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        }
        if (data instanceof Map) {
            return new JSONObject((Map<String, Object>) data);
        }
        Object json = data instanceof CharSequence || data instanceof Number || data instanceof Boolean
                ? data : JSON.toJSON(data);
        if (json instanceof JSONObject) {
            return (JSONObject) json;
        }
        JSONObject wrapper = new JSONObject();
        wrapper.put("data", json);
        return wrapper;
    }

    public static Result setResultSuccess() {
        return setResultSuccess(null);
    }

    public static Result setResultSuccess(Object data) {
        return setResultSuccess(data, false);
    }

    public static Result setResultSuccess(Object data, boolean keepAlive) {
        return new Result(true, keepAlive, toJSONObject(data));
    }

    public static Result setResultFail(String errorMessage) {
        JSONObject error = new JSONObject();
        error.put("errorMessage", errorMessage);
        return new Result(false, false, error);
    }

    public static Result setResultFail(String errorMessage, int errorCode) {
        Result result = setResultFail(errorMessage);
        result.resultJSONObject.put("errorCode", errorCode);
        return result;
    }

    public static Result setResult(boolean success, Object data) {
        return new Result(success, false, toJSONObject(data));
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public JSONObject getResultJSONObject() {
        return resultJSONObject;
    }
}
