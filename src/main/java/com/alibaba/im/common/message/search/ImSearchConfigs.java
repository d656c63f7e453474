package com.alibaba.im.common.message.search;

import android.text.TextUtils;

import com.taobao.orange.OrangeConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Settings of the parsing of card messages for chat search, from the remote config (namespace
 * "im_search"): the card types parsed (comma separated; none unless configured), the tries per
 * message, and the pauses (ms) between messages and after a save.
 */
public class ImSearchConfigs {

    private static final String NAMESPACE = "im_search";

    public static Set<String> getNeedParseMsgType() {
        String types = OrangeConfig.getInstance().getConfig(NAMESPACE, "needParseMsgType", "");
        if (TextUtils.isEmpty(types)) {
            return Collections.emptySet();
        }
        return new HashSet<>(Arrays.asList(types.split("\\s*,\\s*")));
    }

    public static int getParseMaxCount() {
        return (int) number("parseMaxCount", 3);
    }

    public static long getParseNextInterval() {
        return number("parseNextInterval", 1000);
    }

    public static long getParseDelayAfterSave() {
        return number("parseDelayAfterSave", 5000);
    }

    private static long number(String key, long defaultValue) {
        try {
            return Long.parseLong(OrangeConfig.getInstance().getConfig(NAMESPACE, key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
