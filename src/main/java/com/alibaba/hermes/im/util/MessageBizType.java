/*
 * Converts card type codes into the message bizType values listed in BizType, and picks an extra
 * message scene for card types that need one. Both conversions are stateless switches. For the
 * bizType, unknown card types pass through unchanged; for the scene, they yield null.
 */
package com.alibaba.hermes.im.util;

import androidx.annotation.Nullable;

/**
 * 用于换算消息的bizType
 */
public class MessageBizType {

    /**
     * Message bizType codes: small values for plain and system messages, the 50s and 60s for
     * cards, and six-digit codes for the generic card and @ messages.
     */
    public interface BizType {
        int CARD_INQUIRY = 50;
        int CARD_COMPANY = 55;
        int CARD_FILE = 53;
        int CARD_PRODUCT = 54;
        int CARD_RFQ = 52;
        int CARD_TA = 59;
        int CARD_TA_TERMS = 58;
        int CARD_ACTION = 56;
        int CARD_CLOUD_VIDEO = 62;
        int CARD_CLOUD_IMAGE = 60;
        int CARD_CLOUD_FILE = 61;
        int TEXT = 1;
        int IMAGE = 2;
        int FILE = 3;
        int AUDIO = 4;
        int VIDEO = 5;
        int CARD_NAME = 57;
        int CARD_NEW_NAME = 66;
        int CARD_ORDER_TRACKING = 64;
        int SYSTEM_INQUIRY = 10;
        int SYSTEM_MC_INQUIRY = 13;
        int SYSTEM_NOTIFY = 11;
        int SYSTEM_SECURITY = 12;

        int CARD_NORMAL = 100010;
        int AT = 100015;
    }

    public interface CardMsgMessageScene {
        String LOGISTICS_SOLUTION = "1000047";
    }

    /**
     * 将卡片类型换算为消息的 bizType，未知类型原样返回
     */
    public static int cardType2BizType(int cardType) {
        // Card types 7 and 8 both map to CARD_RFQ (52), and card type 1 maps to CARD_NEW_NAME
        // (66). An unlisted type such as 99 is returned as 99.
        switch (cardType) {
            case 6:
                return BizType.CARD_INQUIRY;
            case 2:
                return BizType.CARD_COMPANY;
            case 12:
                return BizType.CARD_CLOUD_FILE;
            case 3:
                return BizType.CARD_PRODUCT;
            case 7:
            case 8:
                return BizType.CARD_RFQ;
            case 4:
                return BizType.CARD_TA_TERMS;
            case 9:
                return BizType.CARD_TA;
            case 5:
                return BizType.CARD_ACTION;
            case 14:
                return BizType.CARD_CLOUD_VIDEO;
            case 13:
                return BizType.CARD_CLOUD_IMAGE;
            case 1:
                return BizType.CARD_NEW_NAME;
            case 22:
                return BizType.CARD_ORDER_TRACKING;
            // 2881 also has a scene in cardType2MessageScene, so such a card gets bizType
            // CARD_NORMAL (100010) and scene LOGISTICS_SOLUTION.
            case 2881:
                return BizType.CARD_NORMAL;
            default:
                return cardType;
        }
    }

    /**
     * 某些类型的卡片要单独设置消息场景，比如物流卡片
     */
    @Nullable
    public static String cardType2MessageScene(int cardType) {
        // Only card type 2881 has a scene; every other type returns null.
        switch (cardType) {
            case 2881:
                return CardMsgMessageScene.LOGISTICS_SOLUTION;
            default:
                return null;
        }
    }
}
