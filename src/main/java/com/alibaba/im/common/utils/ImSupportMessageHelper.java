/*
 * Provides the message types, card types and message scenes the chat supports, read once from
 * Orange config and then cached. getMessageSupportCache loads lazily with double-checked locking
 * on a volatile field, and loadConfig fetches the JSON. parseConfig turns that JSON into a
 * MessageSupportType. Whenever the remote JSON fails to parse or has no message types, the bundled
 * DEFAULT_CONFIG is parsed instead.
 */
package com.alibaba.im.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.im.common.api.pojo.MessageSupportType;
import com.alibaba.openatm.util.ImLog;
import com.taobao.orange.OrangeConfig;

import java.util.List;

/**
 * 获取私信支持的父、子消息类型和卡片类型
 */
public class ImSupportMessageHelper {
    public static ImSupportMessageHelper getInstance() {
        return ImSupportMessageHelper.SingletonInstance.INSTANCE;
    }

    public static class SingletonInstance {
        private static final ImSupportMessageHelper INSTANCE = new ImSupportMessageHelper();

        private SingletonInstance() {
        }
    }

    private ImSupportMessageHelper() {
    }

    private static final String TAG = "ImSupportMessageHelper";
    private static final String ORANGE_NAMESPACE = "AppDynamicBizCard";
    private static final String ORANGE_KEY = "messageSupportType";
    private static final String KEY_SUPPORT_MESSAGE_TYPE_SET = "supportMessageTypeSet";
    private static final String KEY_SUPPORT_CARD_TYPE = "supportCardType";
    private static final String KEY_SUPPORT_MESSAGE_SCENE_SET = "supportMessageSceneSet";

    private static final String DEFAULT_CONFIG = "{\"supportCardType\":[2000,3,2067,2068,53,2022,2023,2008,2024,12,60,61],\"supportMessageSceneSet\":[\"1000078\",\"1000106\",\"10010\"],\"supportMessageTypeSet\":[0,1,2,9540,9541,7,9543,8,9,9545,9546,11,9547,12,13,14,9998,15,9999,16,2000,17,18,2008,10010,9500,9503,2022,2023,2024,100011,100010,100014,50,53,54,9401,9402,9530,9531,60,61,62]}";

    /**
     * Volatile, so a thread passing the unlocked check sees a fully built object. It is null until
     * the first call and is not reset anywhere in this class.
     */
    private volatile MessageSupportType messageSupportCache;

    /**
     * 获取私信不支持之外的支持的父、子消息类型和卡片类型
     */
    public MessageSupportType getMessageSupportCache() {
        // Reading into a local keeps the fast path to one volatile read.
        MessageSupportType cache = messageSupportCache;
        if (cache != null) {
            return cache;
        }
        synchronized (this) {
            // Re-checked under the lock so concurrent first callers load the config only once.
            if (messageSupportCache == null) {
                messageSupportCache = loadConfig();
            }
            return messageSupportCache;
        }
    }

    private MessageSupportType loadConfig() {
        // Kept as the value if the Orange call throws.
        String config = DEFAULT_CONFIG;
        try {
            config = OrangeConfig.getInstance().getConfig(ImSupportMessageHelper.ORANGE_NAMESPACE, ImSupportMessageHelper.ORANGE_KEY, DEFAULT_CONFIG);
        } catch (Throwable e) {
            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "read orange config failed: " + e.getMessage());
            }
        }

        MessageSupportType res = parseConfig(config);
        // A remote config that fails to parse or lacks message types is replaced by the bundled
        // default.
        if (null == res) {
            res = parseConfig(DEFAULT_CONFIG);
        }
        return res;
    }

    private static MessageSupportType parseConfig(String config) {
        try {
            JSONObject configObject = JSON.parseObject(config);
            if(configObject == null) {
                return null;
            }
            
            MessageSupportType messageSupport = new MessageSupportType();
            // Missing keys leave the matching MessageSupportType field at its own default.
            if (configObject.containsKey(KEY_SUPPORT_MESSAGE_SCENE_SET)) {
                messageSupport.supportMessageSceneSet = configObject.getJSONArray(KEY_SUPPORT_MESSAGE_SCENE_SET).toJavaList(String.class);
            }
            if (configObject.containsKey(KEY_SUPPORT_CARD_TYPE)) {
                messageSupport.supportCardType = configObject.getJSONArray(KEY_SUPPORT_CARD_TYPE).toJavaList(Long.class);
            }
            if (configObject.containsKey(KEY_SUPPORT_MESSAGE_TYPE_SET)) {
                messageSupport.supportMessageTypeSet = configObject.getJSONArray(KEY_SUPPORT_MESSAGE_TYPE_SET).toJavaList(Long.class);
            }
            List<Long> supportMessageTypeSet = messageSupport.supportMessageTypeSet;
            // Only the message-type list decides validity; empty or missing scene and card lists
            // are still accepted.
            if (supportMessageTypeSet != null && !supportMessageTypeSet.isEmpty()) {
                return messageSupport;
            } else {
                return null;
            }
        } catch (Throwable e) {
            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "parse config failed: " + e.getMessage());
            }
            return null;
        }
    }
}
