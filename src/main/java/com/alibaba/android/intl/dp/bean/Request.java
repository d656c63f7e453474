package com.alibaba.android.intl.dp.bean;

import java.util.Map;

/**
 * One A/B question: the key that picks the bucket (device, account or member id), the asker's
 * condition and the caller's own parameters.
 */
public class Request {
    public String diversionKey;
    public Condition condition;
    public Map<String, String> customConditions;

    public String getDiversionKey() {
        return diversionKey;
    }

    public Request setDiversionKey(String diversionKey) {
        this.diversionKey = diversionKey;
        return this;
    }

    public Request setCondition(Condition condition) {
        this.condition = condition;
        return this;
    }

    public Request setCustomConditions(Map<String, String> customConditions) {
        this.customConditions = customConditions;
        return this;
    }
}
