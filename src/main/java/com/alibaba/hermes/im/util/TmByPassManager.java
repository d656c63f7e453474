package com.alibaba.hermes.im.util;

import com.taobao.orange.OrangeConfig;

/**
 * Switches of the chat bypass (asking the server which shop account should answer a product or
 * company chat), read from the chat config namespace. Type 0 is off; a forced bypass always asks.
 */
public class TmByPassManager {

    private static final String CHAT_CONFIG = "imChatConfigs";

    public static int getConfig(boolean forceByPass) {
        if (forceByPass) {
            return 1;
        }
        try {
            return Integer.parseInt(OrangeConfig.getInstance().getConfig(CHAT_CONFIG, "tmByPassType", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean enable(int type) {
        return type > 0;
    }

    /** How long the chain waits for the bypass answer before going on with the current account, in ms. */
    public static long getTimeout() {
        try {
            return Long.parseLong(OrangeConfig.getInstance().getConfig(CHAT_CONFIG, "tmByPassTimeout", "3000"));
        } catch (NumberFormatException e) {
            return 3000;
        }
    }

    /** Whether a cached answer saved at savedMillis (epoch ms as text) is still young enough to use. */
    public static boolean isCacheValid(String savedMillis) {
        long saved;
        try {
            saved = Long.parseLong(savedMillis);
        } catch (NumberFormatException e) {
            return false;
        }
        long days;
        try {
            days = Long.parseLong(OrangeConfig.getInstance().getConfig(CHAT_CONFIG, "tmByPassCacheDays", "7"));
        } catch (NumberFormatException e) {
            days = 7;
        }
        return System.currentTimeMillis() - saved < days * 24L * 60 * 60 * 1000;
    }
}
