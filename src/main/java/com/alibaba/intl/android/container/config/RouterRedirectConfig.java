package com.alibaba.intl.android.container.config;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The "modify_router_url" config: a JSON object mapping a route URL to the URL it is redirected to.
 */
public class RouterRedirectConfig {

    public final Map<String, String> redirects = new LinkedHashMap<>();

    /**
     * An empty or unreadable config gives a config without redirects.
     */
    public static RouterRedirectConfig parseRouterRedirectConfig(String config) {
        RouterRedirectConfig result = new RouterRedirectConfig();
        if (TextUtils.isEmpty(config)) {
            return result;
        }
        try {
            JSONObject json = JSON.parseObject(config);
            if (json != null) {
                for (Map.Entry<String, Object> entry : json.entrySet()) {
                    if (entry.getValue() != null) {
                        result.redirects.put(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
            }
        } catch (Exception e) {
            result.redirects.clear();
        }
        return result;
    }
}
