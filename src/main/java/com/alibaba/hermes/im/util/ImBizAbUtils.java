package com.alibaba.hermes.im.util;

import android.text.TextUtils;

import com.taobao.orange.OrangeConfig;

/**
 * Chat switches set by remote config (the chat config namespace); each falls back to its default
 * while no value is set.
 */
public class ImBizAbUtils {

    private static final String CHAT_CONFIG = "imChatConfigs";

    /**
     * Whether the source language of a text to translate is sent as "auto" (left to the engine)
     * instead of the chosen code: the config lists the codes this applies to, or "all".
     */
    public static boolean sendTranslateSrcLangCodeUseAuto(String lang) {
        String value = OrangeConfig.getInstance().getConfig(CHAT_CONFIG, "sendTranslateSrcLangCodeUseAuto", "");
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(lang)) {
            return false;
        }
        for (String code : value.split(",")) {
            String c = code.trim();
            if ("all".equals(c) || c.equalsIgnoreCase(lang)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether files shared into the app from its own private folder are refused (off until the
     * config turns it on).
     */
    /** Whether a buyer opening a chat history that a seller transferred loads it for the buyer's own account. */
    public static boolean fetchTransferReceiptDataForBuyer() {
        return "true".equals(OrangeConfig.getInstance().getConfig(CHAT_CONFIG, "fetchTransferReceiptDataForBuyer", "false"));
    }

    public static boolean forbidSharePrivateData() {
        return "true".equals(OrangeConfig.getInstance().getConfig(CHAT_CONFIG, "forbidSharePrivateData", "false"));
    }

    /** Whether the chat's message scene is read from fromBizType before bizType (off until the config turns it on). */
    public static boolean fixMsgExtSceneByScheme() {
        return "true".equals(OrangeConfig.getInstance().getConfig(CHAT_CONFIG, "fixMsgExtSceneByScheme", "false"));
    }

    /** Whether the chat page refreshes its float card later, not at once (off until the config turns it on). */
    public static boolean getUpdateChatCardDelay() {
        return "true".equals(OrangeConfig.getInstance().getConfig(CHAT_CONFIG, "updateChatCardDelay", "false"));
    }

    /** Whether a chat link whose parameters are broken is refused instead of opened (off until the config turns it on). */
    public static boolean forbidOpenChatIfSchemeError() {
        return "true".equals(OrangeConfig.getInstance().getConfig(CHAT_CONFIG, "forbidOpenChatIfSchemeError", "false"));
    }

    /** Whether the chat page's white-screen tracking uses its fixed form (off until the config turns it on). */
    public static boolean fixTrackChatWhiteV2() {
        return "true".equals(OrangeConfig.getInstance().getConfig(CHAT_CONFIG, "fixTrackChatWhiteV2", "false"));
    }

    /** A chat switch by key: "true" or "false" in the chat config, else the default. */
    public static boolean enableByOrangeChatConfig(String key, boolean defaultValue) {
        String value = OrangeConfig.getInstance().getConfig(CHAT_CONFIG, key, String.valueOf(defaultValue));
        return TextUtils.isEmpty(value) ? defaultValue : "true".equals(value);
    }

    /** Whether cloud-file previews open in a browser's custom tab instead of the in-app web view (off until the config turns it on). */
    public static boolean shouldOpenCloudFileByCustomTab() {
        return enableByOrangeChatConfig("openCloudFileByCustomTab", false);
    }
    /** Whether a chat whose conversation cannot be created ends with a retry toast instead of opening without one (on by default). */
    public static boolean createConvFailedOpt() {
        return enableByOrangeChatConfig("createConvFailedOpt", true);
    }

    /** Whether the history page hides its tab of messages that are no longer valid. */
    public static boolean hideHistoryInvalidTab() {
        return enableByOrangeChatConfig("hideHistoryInvalidTab", false);
    }

    /** Whether dynamic-card messages record their render timings. */
    public static boolean openCardMessagePerformanceRecord() {
        return enableByOrangeChatConfig("openCardMessagePerformanceRecord", false);
    }

    /** Whether the source text is sent in place of its translation when input translation is on. */
    public static boolean getSendTranslateUseSourceContentAb() {
        return enableByOrangeChatConfig("sendTranslateUseSourceContent", false);
    }

    /** Whether sending the source text is on, so no tip about the sent translation is added. */
    public static boolean hasSendTranslateUseSourceContent() {
        return getSendTranslateUseSourceContentAb();
    }

    /** Whether a card with no actions is drawn without its footer. */
    public static boolean fixCardFooterIfNoAction() {
        return enableByOrangeChatConfig("fixCardFooterIfNoAction", true);
    }

    /** Whether the history page takes the seller's server time for message times. */
    public static boolean fixSellerServerTime() {
        return enableByOrangeChatConfig("fixSellerServerTime", true);
    }

    /** Whether the history page's load-more keeps its place after a load. */
    public static boolean getHistoryOnLoadMoreFix() {
        return enableByOrangeChatConfig("historyOnLoadMoreFix", true);
    }

    /** Whether messages are translated in one batch request instead of one by one. */
    public static boolean batchTranslate() {
        return enableByOrangeChatConfig("batchTranslate", false);
    }
}
