/*
 * Copies a chat activity's launch parameters from its intent into its fields. Each value is read
 * from the intent's uri query first and from its extras second. init pulls both sources from the
 * activity's intent and hands them to registerParams. registerParams resets every target field to
 * its default, then reads one or more keys per field, so a later non-empty key overwrites an
 * earlier one. Three converters run after the fields they read are filled, and can override the
 * product id, content id and from-page map.
 */
package com.alibaba.hermes.im;

import android.net.Uri;
import android.os.Bundle;

import java.util.Map;

public final class ChattingActivityV2ParamWorker {

    /**
     * Either source may be absent: getExtras can return null and a launch without a uri has null
     * data, and getParam handles both.
     */
    public static final void init(ChattingActivityV2 target) {
        registerParams(target, target.getIntent()
                .getExtras(), target.getIntent().getData());
    }

    public static final void checkRequiredParam(
            ChattingActivityV2 target) {
    }

    /**
     * Reads a parameter from the uri query, falling back to the extras when the query value is missing or empty.
     */
    private static final Object getParam(Bundle extras, Uri bundle,
                                         String key) {
        String paramBundle = null;
        if (bundle != null) {
            paramBundle = bundle.getQueryParameter(key);
        }
        // For example, with extras bucket="x", a uri of ?bucket= returns "x" and ?bucket=y returns
        // "y". When extras lack the key, the uri value is returned even if it is null or "".
        return (extras != null && extras.containsKey(key) && (paramBundle == null ||
                "".equals(paramBundle))) ? extras.get(key) :
                paramBundle;
    }

    public static final void registerParams(
            ChattingActivityV2 target, Bundle extras, Uri bundle) {
        Object param;

        // Each field is reset before reading so a value from an earlier call does not survive when
        // the new intent lacks the key. Keys are read in order and the last non-empty one wins.
        target.mTargetDisplayName = null;
        param = getParam(extras, bundle, "_target_name");
        // String.valueOf turns a non-string extra into text, so a Long extra 42 becomes "42".
        if (param != null && !"".equals(param)) {
            target.mTargetDisplayName = String.valueOf(param);
        }
        param = getParam(extras, bundle, "targetName");
        if (param != null && !"".equals(param)) {
            target.mTargetDisplayName = String.valueOf(param);
        }
        target.mConversationId = null;
        param = getParam(extras, bundle, "conversationId");
        if (param != null && !"".equals(param)) {
            target.mConversationId = String.valueOf(param);
        }
        param = getParam(extras, bundle, "_conversationId");
        if (param != null && !"".equals(param)) {
            target.mConversationId = String.valueOf(param);
        }
        target.mTargetLoginId = null;
        // Five keys feed the login id. With ?userId=a&memberId=b the result is "b" because
        // memberId is read later, and targetLoginId, read last, outranks all of them.
        param = getParam(extras, bundle, "_target_loginId");
        if (param != null && !"".equals(param)) {
            target.mTargetLoginId = String.valueOf(param);
        }
        param = getParam(extras, bundle, "_member_id");
        if (param != null && !"".equals(param)) {
            target.mTargetLoginId = String.valueOf(param);
        }
        param = getParam(extras, bundle, "userId");
        if (param != null && !"".equals(param)) {
            target.mTargetLoginId = String.valueOf(param);
        }
        param = getParam(extras, bundle, "memberId");
        if (param != null && !"".equals(param)) {
            target.mTargetLoginId = String.valueOf(param);
        }
        param = getParam(extras, bundle, "targetLoginId");
        if (param != null && !"".equals(param)) {
            target.mTargetLoginId = String.valueOf(param);
        }
        target.mTargetLongLoginId = null;
        // These two keys feed a separate long-id field; targetId wins when both are non-empty.
        param = getParam(extras, bundle, "_target_id");
        if (param != null && !"".equals(param)) {
            target.mTargetLongLoginId = String.valueOf(param);
        }
        param = getParam(extras, bundle, "targetId");
        if (param != null && !"".equals(param)) {
            target.mTargetLongLoginId = String.valueOf(param);
        }
        target.mTargetAliId = null;
        param = getParam(extras, bundle, "targetAliId");
        if (param != null && !"".equals(param)) {
            target.mTargetAliId = String.valueOf(param);
        }
        param = getParam(extras, bundle, "_target_aliId");
        if (param != null && !"".equals(param)) {
            target.mTargetAliId = String.valueOf(param);
        }
        param = getParam(extras, bundle, "aliId");
        if (param != null && !"".equals(param)) {
            target.mTargetAliId = String.valueOf(param);
        }
        target.mSelfLoginId = null;
        param = getParam(extras, bundle, "selfLoginId");
        if (param != null && !"".equals(param)) {
            target.mSelfLoginId = String.valueOf(param);
        }
        target.mSelfAliId = null;
        param = getParam(extras, bundle, "selfAliId");
        if (param != null && !"".equals(param)) {
            target.mSelfAliId = String.valueOf(param);
        }
        target.mFromPage = null;
        param = getParam(extras, bundle, "fromPage");
        if (param != null && !"".equals(param)) {
            target.mFromPage = String.valueOf(param);
        }
        param = getParam(extras, bundle, "_from_page");
        if (param != null && !"".equals(param)) {
            target.mFromPage = String.valueOf(param);
        }
        // entrance, read last, outranks fromPage and _from_page. This value later decides the
        // branch ContentIdConverter takes.
        param = getParam(extras, bundle, "entrance");
        if (param != null && !"".equals(param)) {
            target.mFromPage = String.valueOf(param);
        }
        target.mFromBizType = null;
        param = getParam(extras, bundle, "bizType");
        if (param != null && !"".equals(param)) {
            target.mFromBizType = String.valueOf(param);
        }
        param = getParam(extras, bundle, "fromBizType");
        if (param != null && !"".equals(param)) {
            target.mFromBizType = String.valueOf(param);
        }
        target.mBucket = null;
        param = getParam(extras, bundle, "bucket");
        if (param != null && !"".equals(param)) {
            target.mBucket = String.valueOf(param);
        }
        target.mForceByPass = false;
        param = getParam(extras, bundle, "needByPass");
        if (param != null && !"".equals(param)) {
            // Query values arrive as strings, so "true" in any letter case gives true and any
            // other text gives false. An Integer extra is true when non-zero, and values of other
            // types leave false.
            if (param instanceof Boolean) {
                target.mForceByPass = (Boolean) param;
            }
            else if (param instanceof String) {
                target.mForceByPass = Boolean.valueOf((String) param);
            }
            else if (param instanceof Integer) {
                target.mForceByPass = (Integer) param != 0 ? true : false;
            }
        }
        target.mMsgId = null;
        param = getParam(extras, bundle, "msgId");
        if (param != null && !"".equals(param)) {
            target.mMsgId = String.valueOf(param);
        }
        target.mMsgTime = 0L;
        // Query values are always strings, so a uri value of "abc" is not a number and leaves the
        // default of 0. The Number branch truncates decimals, so 12.9 becomes 12.
        param = getParam(extras, bundle, "msgTime");
        if (param != null && !"".equals(param)) {
            if (param instanceof Long) {
                target.mMsgTime = (Long) param;
            }
            else if (param instanceof String) {
                // A decimal string such as "12.9" also fails Long.valueOf and yields 0; only a
                // non-Long Number extra is truncated.
                try {
                    target.mMsgTime = Long.valueOf((String) param);
                } catch (NumberFormatException e) {
                    target.mMsgTime = 0L;
                }
            }
            else if (param instanceof Number) {
                target.mMsgTime = ((Number) param).longValue();
            }
        }
        target.mCompanyId = null;
        param = getParam(extras, bundle, "companyId");
        if (param != null && !"".equals(param)) {
            target.mCompanyId = String.valueOf(param);
        }
        target.mProductId = null;
        param = getParam(extras, bundle, "_product_id");
        if (param != null && !"".equals(param)) {
            target.mProductId = String.valueOf(param);
        }
        param = getParam(extras, bundle, "productId");
        if (param != null && !"".equals(param)) {
            target.mProductId = String.valueOf(param);
        }
        // Runs after both id keys, so a non-empty result taken from the uri through HermesBizUtil
        // replaces them. A null or empty result keeps the key-based value.
        param = new ChattingConverter.ProductIdConverter()
                .convert(target);
        if (param != null && !"".equals(param)) {
            target.mProductId = String.valueOf(param);
        }
        target.mAutoShowVideoVoiceDialog = false;
        param = getParam(extras, bundle, "showVideoChooseDialog");
        if (param != null && !"".equals(param)) {
            if (param instanceof Boolean) {
                target.mAutoShowVideoVoiceDialog = (Boolean) param;
            }
            else if (param instanceof String) {
                target.mAutoShowVideoVoiceDialog = Boolean.valueOf(
                        (String) param);
            }
            else if (param instanceof Integer) {
                target.mAutoShowVideoVoiceDialog = (Integer) param != 0 ?
                        true : false;
            }
        }
        // This static is shared by every instance of the activity and is reset on each
        // registration. It uses the same two keys and the same priority as mConversationId.
        ChattingActivityV2.CURRENT_CHATTING_CID = null;
        param = getParam(extras, bundle, "conversationId");
        if (param != null && !"".equals(param)) {
            ChattingActivityV2.CURRENT_CHATTING_CID = String.valueOf(param);
        }
        param = getParam(extras, bundle, "_conversationId");
        if (param != null && !"".equals(param)) {
            ChattingActivityV2.CURRENT_CHATTING_CID = String.valueOf(param);
        }
        target.mTradeId = null;
        param = getParam(extras, bundle, "tradeId");
        if (param != null && !"".equals(param)) {
            target.mTradeId = String.valueOf(param);
        }
        target.contentId = null;
        param = getParam(extras, bundle, "contentId");
        if (param != null && !"".equals(param)) {
            target.contentId = String.valueOf(param);
        }
        // Must stay after mFromPage and mProductId are set, since the converter reads both. Its
        // empty-string result for other pages keeps the value read from the contentId key.
        param = new ChattingConverter.ContentIdConverter()
                .convert(target);
        if (param != null && !"".equals(param)) {
            target.contentId = String.valueOf(param);
        }
        target.mFromPageMap = null;
        param = getParam(extras, bundle, "mFromPageMap");
        if (param != null && !"".equals(param)) {
            // Only a Map is accepted, so a uri query value, always a string, never sets this
            // field; only an extras Map can.
            if (param instanceof Map) {
                target.mFromPageMap = (Map) param;
            }
        }
        // A non-null Map from the converter replaces whatever the mFromPageMap key supplied.
        param = new ChattingConverter.FromPageMapConverter()
                .convert(target);
        if (param != null && !"".equals(param)) {
            if (param instanceof Map) {
                target.mFromPageMap = (Map) param;
            }
        }
        target.mTmPaasShopAliId = null;
        param = getParam(extras, bundle, "tmPaasShopAliId");
        if (param != null && !"".equals(param)) {
            target.mTmPaasShopAliId = String.valueOf(param);
        }
        target.mChatToken = null;
        param = getParam(extras, bundle, "chatToken");
        if (param != null && !"".equals(param)) {
            target.mChatToken = String.valueOf(param);
        }

        // Called once every field, including the converter results, has been assigned.
        checkRequiredParam(target);
    }
}
