package com.alibaba.im.common.card;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.freeblock.event.EventHandler;
import com.taobao.orange.OrangeConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the chat's dynamic cards, from the remote config (namespace "AppDynamicBizCard"):
 * the time before which stored cards are stale (ms), per card type a newer such time, and the
 * FreeBlock module a screen's cards are drawn in.
 */
public class DynamicCardHelper {

    private static final String NAMESPACE = "AppDynamicBizCard";

    /** Stored cards made before this time (ms) are fetched again; 0 when not configured. */
    public static long getConfigTime() {
        try {
            return Long.parseLong(OrangeConfig.getInstance().getConfig(NAMESPACE, "configTime", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Card type -> time (ms) before which stored cards of that type are stale; empty when not configured. */
    public static Map<String, String> getCardTypeAndValidTimestamp() {
        Map<String, String> map = new HashMap<>();
        String json = OrangeConfig.getInstance().getConfig(NAMESPACE, "cardTypeAndValidTimestamp", "");
        if (TextUtils.isEmpty(json)) {
            return map;
        }
        try {
            JSONObject object = JSON.parseObject(json);
            for (String key : object.keySet()) {
                map.put(key, object.getString(key));
            }
        } catch (Exception ignored) {
            // not configured in a readable form
        }
        return map;
    }

    /** The FreeBlock module of a screen's cards: "chat_" and the screen's class name. */
    public static String getFbModuleNameByPage(Context context) {
        String page = context instanceof Activity ? context.getClass().getSimpleName() : "app";
        return "chat_" + page;
    }

    /** The event handler the chat's card engines are registered with. */
    public static class CardViewCommonEventHandler implements EventHandler {
    }
}
