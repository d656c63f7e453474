/*
 * Each method builds a POST request at version 1.0 from TranslationApi.PREFIX plus the same suffix
 * as the matching annotation. It adds every argument under its _HTTP_PARAM key in declaration
 * order and returns the MtopResponseWrapper from BaseApiWorker.executeMtopRequest. PREFIX is used
 * unqualified because the class implements TranslationApi and so inherits the constant.
 */
package com.alibaba.hermes.im.sdk.api;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

/**
 * Sends the TranslationApi calls with the names and parameters of its annotations. A failed call
 * throws MtopException.
 */
public class TranslationApi_ApiWorker extends BaseApiWorker implements TranslationApi {

    @Override
    public MtopResponseWrapper translateDetect(String content, String biz) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(PREFIX + "detect", "1.0", "POST");
        // Two parameters only, content and biz; no language keys go with this call.
        wrapper.addRequestParameters("content", content);
        wrapper.addRequestParameters("biz", biz);
        // executeMtopRequest returns the response or throws; nothing is caught here, so
        // MtopException reaches the caller.
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper getTranslate(String srcLang, String tgtLang, String content, String format, String scene, String biz, long bucketId) throws MtopException {
        // Seven parameters, one per argument of getTranslate in the same order; bucketId is the
        // only one that is not a string.
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(PREFIX + "text", "1.0", "POST");
        wrapper.addRequestParameters("srcLang", srcLang);
        wrapper.addRequestParameters("tgtLang", tgtLang);
        wrapper.addRequestParameters("content", content);
        wrapper.addRequestParameters("format", format);
        wrapper.addRequestParameters("scene", scene);
        wrapper.addRequestParameters("biz", biz);
        // bucketId is passed as a long, so a caller without a bucket still has to give a number.
        wrapper.addRequestParameters("bucketId", bucketId);
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper translateForMessageSend(String srcLang, String tgtLang, String content, String format, String fieldType, String biz, String requestId, String scene, long bucketId) throws MtopException {
        // Sends the nine arguments of translateForMessageSend; requestId and fieldType are the
        // keys getTranslate lacks.
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(PREFIX + "send", "1.0", "POST");
        wrapper.addRequestParameters("srcLang", srcLang);
        wrapper.addRequestParameters("tgtLang", tgtLang);
        wrapper.addRequestParameters("content", content);
        wrapper.addRequestParameters("format", format);
        wrapper.addRequestParameters("fieldType", fieldType);
        wrapper.addRequestParameters("biz", biz);
        // requestId is passed through as given; nothing here creates or checks it.
        wrapper.addRequestParameters("requestId", requestId);
        wrapper.addRequestParameters("scene", scene);
        wrapper.addRequestParameters("bucketId", bucketId);
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper getTranslateMessageNew(String sources, String originLanguage, String targetLanguage, String bizTag, long bucketId) throws MtopException {
        // Sends sources, both languages, bizTag and bucketId, with the sources string exactly as
        // the caller built it.
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(PREFIX + "messages", "1.0", "POST");
        wrapper.addRequestParameters("sources", sources);
        wrapper.addRequestParameters("originLanguage", originLanguage);
        wrapper.addRequestParameters("targetLanguage", targetLanguage);
        wrapper.addRequestParameters("bizTag", bizTag);
        wrapper.addRequestParameters("bucketId", bucketId);
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper batchTranslate(String sources, String originLanguage, String targetLanguage, String targetAliId, long bucketId) throws MtopException {
        // Same shape as getTranslateMessageNew, with targetAliId in place of bizTag.
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(PREFIX + "batch", "1.0", "POST");
        wrapper.addRequestParameters("sources", sources);
        wrapper.addRequestParameters("originLanguage", originLanguage);
        wrapper.addRequestParameters("targetLanguage", targetLanguage);
        wrapper.addRequestParameters("targetAliId", targetAliId);
        // targetAliId goes in the fourth slot, where getTranslateMessageNew puts bizTag.
        wrapper.addRequestParameters("bucketId", bucketId);
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper setSendMsgLanguageTranslateTarget(String bizType, String triggerLanguage, String langType, String targetLanguage) throws MtopException {
        // Four string keys under the send-language config name; bizType is the account key shared
        // with the other config calls.
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(PREFIX + "config.send.language", "1.0", "POST");
        wrapper.addRequestParameters("bizType", bizType);
        wrapper.addRequestParameters("triggerLanguage", triggerLanguage);
        wrapper.addRequestParameters("langType", langType);
        wrapper.addRequestParameters("targetLanguage", targetLanguage);
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper setReceiveMsgLanguageTranslateTarget(String bizType, String targetLanguage) throws MtopException {
        // The receive side sends just bizType and the target language, with no trigger language or
        // langType.
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(PREFIX + "config.receive.language", "1.0", "POST");
        wrapper.addRequestParameters("bizType", bizType);
        wrapper.addRequestParameters("targetLanguage", targetLanguage);
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper setSendMsgTranslateSwitchConfig(String bizType, int isOpen) throws MtopException {
        // isOpen is sent as the int given; the two switch setters differ only in their API suffix.
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(PREFIX + "config.send.switch", "1.0", "POST");
        wrapper.addRequestParameters("bizType", bizType);
        wrapper.addRequestParameters("isOpen", isOpen);
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper setReceiveMsgTranslateSwitchConfig(String bizType, int isOpen) throws MtopException {
        // Same body as the send switch, under "config.receive.switch".
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(PREFIX + "config.receive.switch", "1.0", "POST");
        wrapper.addRequestParameters("bizType", bizType);
        wrapper.addRequestParameters("isOpen", isOpen);
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper fetchLanguageTranslateConfigList(String bizType, long timeStamp) throws MtopException {
        // timeStamp is sent as a long alongside bizType.
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(PREFIX + "config.list", "1.0", "POST");
        wrapper.addRequestParameters("bizType", bizType);
        wrapper.addRequestParameters("timeStamp", timeStamp);
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }
}
