/*
 * Fills the chat fragment's conversation fields from two sources, a URI's query parameters and a
 * Bundle, with the URI winning for each key. registerParams walks a fixed list of keys, asks
 * getParam for each raw value and converts it to the field's type. init feeds it the fragment's
 * arguments and the hosting activity's intent data. Every field is first reset to its default, so
 * a second registration never keeps a value from an earlier one. checkRequiredParam runs last,
 * after all fields are set.
 */
package com.alibaba.hermes.im.fragment;

import android.net.Uri;
import android.os.Bundle;

import com.alibaba.im.common.model.im.ChatSearchArgs;

public final class ChattingFragmentV2ParamWorker {

    public static final void checkRequiredParam(ChattingFragmentV2 target) {
    }

    /**
     * Returns the URI query value for key and falls back to the bundle entry only when the URI
     * gives null or an empty string. For example, with ?_self_id=abc in the URI and _self_id=xyz
     * in the bundle the result is "abc"; with ?_self_id= it is "xyz". Bundle values keep their
     * stored type, while URI values are strings or null.
     */
    private static final Object getParam(Bundle savedInstanceState, Uri uri, String key) {
        Object value = null;
        if (uri != null) {
            value = uri.getQueryParameter(key);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
            /**
             * 优先从URL中获取参数
             */
            if (value == null || "".equals(value)) {
                value = savedInstanceState.get(key);
            }
        }

        return value;
    }

    public static final void init(ChattingFragmentV2 target) {
        // Needs the fragment to be attached, since getActivity() is dereferenced directly; a null
        // intent data URI leaves the arguments as the only source.
        registerParams(target, target.getArguments(), target.getActivity().getIntent().getData());
    }

    public static final void registerParams(ChattingFragmentV2 target, Bundle savedInstanceState,
                                            Uri uri) {
        target.mSelfLoginId = null;
        Object mSelfLoginIdValue = ChattingFragmentV2ParamWorker.getParam(savedInstanceState, uri,
                "_self_id");
        // Null and empty values both leave the field null; any other value, whatever its type, is
        // turned into text with String.valueOf.
        if (mSelfLoginIdValue != null && !"".equals(mSelfLoginIdValue)) {
            target.mSelfLoginId = String.valueOf(mSelfLoginIdValue);
        }

        target.mSelfAliId = null;
        Object mSelfAliIdValue = ChattingFragmentV2ParamWorker.getParam(savedInstanceState, uri,
                "_self_aliId");
        if (mSelfAliIdValue != null && !"".equals(mSelfAliIdValue)) {
            target.mSelfAliId = String.valueOf(mSelfAliIdValue);
        }

        target.mConversationId = null;
        Object mConversationIdValue = ChattingFragmentV2ParamWorker.getParam(savedInstanceState,
                uri, "_conversationId");
        if (mConversationIdValue != null && !"".equals(mConversationIdValue)) {
            target.mConversationId = String.valueOf(mConversationIdValue);
        }

        target.mTargetLoginId = null;
        Object mTargetLoginIdValue = ChattingFragmentV2ParamWorker.getParam(savedInstanceState, uri
                , "_target_loginId");
        if (mTargetLoginIdValue != null && !"".equals(mTargetLoginIdValue)) {
            target.mTargetLoginId = String.valueOf(mTargetLoginIdValue);
        }

        target.mTargetAliId = null;
        Object mTargetAliIdValue = ChattingFragmentV2ParamWorker.getParam(savedInstanceState, uri,
                "_target_aliId");
        if (mTargetAliIdValue != null && !"".equals(mTargetAliIdValue)) {
            target.mTargetAliId = String.valueOf(mTargetAliIdValue);
        }

        target.mChatToken = null;
        Object mChatTokenValue = ChattingFragmentV2ParamWorker.getParam(savedInstanceState, uri,
                "chatToken");
        if (mChatTokenValue != null && !"".equals(mChatTokenValue)) {
            target.mChatToken = String.valueOf(mChatTokenValue);
        }

        target.mDefaultMsg = null;
        Object mDefaultMsgValue = ChattingFragmentV2ParamWorker.getParam(savedInstanceState, uri,
                "_default_msg");
        if (mDefaultMsgValue != null && !"".equals(mDefaultMsgValue)) {
            target.mDefaultMsg = String.valueOf(mDefaultMsgValue);
        }

        target.mExtMsg = null;
        Object mExtMsgValue = ChattingFragmentV2ParamWorker.getParam(savedInstanceState, uri,
                "_ext_msg");
        if (mExtMsgValue != null && !"".equals(mExtMsgValue)) {
            target.mExtMsg = String.valueOf(mExtMsgValue);
        }

        target.mFromPage = null;
        Object mFromPageValue = ChattingFragmentV2ParamWorker.getParam(savedInstanceState, uri,
                "_from_page");
        if (mFromPageValue != null && !"".equals(mFromPageValue)) {
            target.mFromPage = String.valueOf(mFromPageValue);
        }

        target.mBizType = null;
        Object mBizTypeValue = ChattingFragmentV2ParamWorker.getParam(savedInstanceState, uri,
                "bizType");
        if (mBizTypeValue != null && !"".equals(mBizTypeValue)) {
            target.mBizType = String.valueOf(mBizTypeValue);
        }
        // fromBizType is looked up after bizType and overwrites it when present, so with bizType=a
        // and fromBizType=b the field ends up "b"; if fromBizType is absent the bizType value
        // stays.
        mBizTypeValue = ChattingFragmentV2ParamWorker.getParam(savedInstanceState, uri,
                "fromBizType");
        if (mBizTypeValue != null && !"".equals(mBizTypeValue)) {
            target.mBizType = String.valueOf(mBizTypeValue);
        }

        target.mProductId = null;
        Object mProductIdValue = ChattingFragmentV2ParamWorker.getParam(savedInstanceState, uri,
                "_product_id");
        if (mProductIdValue != null && !"".equals(mProductIdValue)) {
            target.mProductId = String.valueOf(mProductIdValue);
        }

        target.mAutoSendCard = false;
        Object mAutoSendCardValue = ChattingFragmentV2ParamWorker.getParam(savedInstanceState, uri,
                "_auto_ext");
        // Accepts three shapes: a Boolean as is, a String through Boolean.valueOf (only "true" in
        // any letter case gives true, so "1" gives false), and an Integer where any non-zero value
        // is true. Any other type leaves the default false.
        if (mAutoSendCardValue != null && !"".equals(mAutoSendCardValue)) {
            if (mAutoSendCardValue instanceof Boolean) {
                target.mAutoSendCard = (Boolean) mAutoSendCardValue;
            } else if (mAutoSendCardValue instanceof String) {
                target.mAutoSendCard = Boolean.valueOf((String) mAutoSendCardValue);
            } else if (mAutoSendCardValue instanceof Integer) {
                target.mAutoSendCard = ((Integer) mAutoSendCardValue) != 0;
            }
        }

        // 判断mSearchArgs属性
        target.mSearchArgs = null;
        Object _searchArgsValue = getParam(savedInstanceState, uri, "searchArgs");
        if (_searchArgsValue != null && !"".equals(_searchArgsValue)) {
            // Only a ChatSearchArgs object is accepted; anything else, including the String that a
            // URI query supplies, raises a RuntimeException, so a usable value can only come from
            // the bundle.
            if (!(_searchArgsValue instanceof ChatSearchArgs)) {
                throw new RuntimeException("参数类型不支持mSearchArgs");
            } else {
                target.mSearchArgs = (ChatSearchArgs) _searchArgsValue;
            }
        }
        checkRequiredParam(target);
    }
}
