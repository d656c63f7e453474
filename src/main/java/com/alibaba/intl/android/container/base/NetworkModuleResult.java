package com.alibaba.intl.android.container.base;

import com.alibaba.fastjson.JSON;

/**
 * A network module result that keeps the answer as the org.json object the mtop layer built, so
 * a callback that takes it needs no second parse; as a plain Result it carries the same data.
 */
public class NetworkModuleResult extends Result {

    private final org.json.JSONObject data;

    protected NetworkModuleResult(org.json.JSONObject data, boolean keepAlive) {
        super(true, keepAlive, data == null ? new com.alibaba.fastjson.JSONObject() : JSON.parseObject(data.toString()));
        this.data = data;
    }

    public static NetworkModuleResult setResultSuccess(org.json.JSONObject data) {
        return setResultSuccess(data, false);
    }

    public static NetworkModuleResult setResultSuccess(org.json.JSONObject data, boolean keepAlive) {
        return new NetworkModuleResult(data, keepAlive);
    }

    public org.json.JSONObject getData() {
        return data;
    }
}
